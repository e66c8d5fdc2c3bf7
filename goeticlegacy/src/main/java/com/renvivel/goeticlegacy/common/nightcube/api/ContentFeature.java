package com.renvivel.goeticlegacy.common.nightcube.api;

import net.minecraft.network.chat.Component;

/**
 * 盒子内容的功能条目。
 *
 * @param key         功能标识符
 * @param displayName 功能的显示文本
 * @see INightCubeContent#getFeatures()
 */
public record ContentFeature(String key, Component displayName) {}
