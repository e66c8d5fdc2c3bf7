/*
 * Lists three scopes a setting value can belong to.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

/** 设置项的作用域。 */
public enum SettingScope {
    CLIENT_LOCAL,
    STACK_SERVER,
    SESSION_SERVER
}
