// Stand-in for com.mojang.datafixers.util.Either (host/library type; only what the mod uses).
package com.mojang.datafixers.util;

import java.util.Optional;

public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(left);
    }

    public Optional<R> right() {
        return Optional.ofNullable(right);
    }

    @Override
    public String toString() {
        // Side is told by null, so left(null) prints Right[null], unlike the library.
        return left != null ? "Left[" + left + "]" : "Right[" + right + "]";
    }
}
