/*
 * Says where a blueprint's structure data lives, as one of four record kinds: a catalog template
 * with a content hash, a blob id, a manifest blob id, or a Missing marker carrying legacy
 * identifiers and a reason. The interface is sealed, so pattern checks such as
 * BlueprintTraits.infer cover a closed set of kinds.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;

import java.util.Objects;

public sealed interface StructureRef
        permits StructureRef.Catalog, StructureRef.Blob, StructureRef.Manifest, StructureRef.Missing {
    record Catalog(TemplateId templateId, String contentHash) implements StructureRef {
        public Catalog {
            Objects.requireNonNull(templateId, "templateId");
            Objects.requireNonNull(contentHash, "contentHash");
        }
    }

    record Blob(String blobId) implements StructureRef {
        public Blob {
            Objects.requireNonNull(blobId, "blobId");
            // The id must be exactly 64 lowercase hex characters; uppercase letters or a
            // 63-character id throw.
            if (!blobId.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid blobId: " + blobId);
            }
        }
    }

    record Manifest(String blobId) implements StructureRef {
        public Manifest {
            Objects.requireNonNull(blobId, "blobId");
            if (!blobId.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid manifest blobId: " + blobId);
            }
        }
    }

    /**
     * BlueprintRecord accepts this kind only while its lifecycle is BROKEN.
     */
    record Missing(String legacyCaptureId, String legacyTemplateName, String reason) implements StructureRef {
        public Missing {
            Objects.requireNonNull(legacyCaptureId, "legacyCaptureId");
            Objects.requireNonNull(legacyTemplateName, "legacyTemplateName");
            Objects.requireNonNull(reason, "reason");
        }
    }
}
