package com.renvivel.goeticlegacy.testsupport;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

/** The client's sound manager while open, noting each sound it is asked to play; closing puts the old one back. */
public final class HeardSounds extends SoundManager implements AutoCloseable {
    private final SoundManager before;
    public final List<SoundInstance> played = new ArrayList<>();

    private HeardSounds(SoundManager before) {
        this.before = before;
    }

    public static HeardSounds listen() {
        Minecraft minecraft = TestGame.client();
        HeardSounds heard = new HeardSounds(minecraft.soundManager);
        minecraft.soundManager = heard;
        return heard;
    }

    @Override
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        super.m_120367_(sound);
    }

    /** The sounds played so far, by sound event id. */
    public List<ResourceLocation> ids() {
        return played.stream().map(SoundInstance::m_7904_).toList();
    }

    @Override
    public void close() {
        TestGame.client().soundManager = before;
    }
}
