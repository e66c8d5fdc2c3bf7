// Stand-in for net.minecraft.network.chat.Component (host/library type; only what the mod uses).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public interface Component extends Message, FormattedText {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        Optional<T> result = m_214077_().m_5651_(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.m_5651_(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> result = m_214077_().m_7451_(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** Same contents and style, no siblings. */
    default MutableComponent m_6879_() {
        // The library's plainCopy keeps neither the style nor the siblings; this stub keeps the
        // style.
        return MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_());
    }

    /** Same contents, style and siblings. */
    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    /** The styled code points of this component (§ codes in its text apply as formatting). */
    default FormattedCharSequence m_7532_() {
        return sink -> StringDecomposer.m_14328_(this, Style.f_131099_, sink);
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_237117_(String name) {
        return MutableComponent.m_237204_(new KeybindContents(name));
    }

    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.EMPTY);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    /**
     * JSON form: {"text": ..} / {"translate": .., "with": [..]} / {"keybind": ..}, plus "extra" (siblings)
     * and the style keys color, bold, italic, underlined, strikethrough, obfuscated, insertion, font,
     * clickEvent {action, value} and hoverEvent {action: "show_text", contents}.
     */
    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            return m_130691_(JsonParser.parseString(json));
        }

        public static MutableComponent m_130691_(JsonElement json) {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = m_130691_(element);
                    if (part == null) continue;
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                return result;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = Component.m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (object.has("with")) {
                    for (JsonElement arg : object.getAsJsonArray("with")) {
                        if (arg.isJsonPrimitive()) args.add(arg.getAsString());
                        else args.add(m_130691_(arg));
                    }
                }
                result = Component.m_237110_(object.get("translate").getAsString(), args.toArray());
            } else if (object.has("keybind")) {
                result = Component.m_237117_(object.get("keybind").getAsString());
            } else {
                // An object with none of the three content keys becomes an empty component here.
                // The library also reads score, selector and nbt contents and throws a
                // JsonParseException for any other object.
                result = Component.m_237119_();
            }
            if (object.has("extra")) {
                for (JsonElement extra : object.getAsJsonArray("extra")) {
                    MutableComponent sibling = m_130691_(extra);
                    if (sibling != null) result.m_7220_(sibling);
                }
            }
            result.m_6270_(readStyle(object));
            return result;
        }

        private static JsonElement toJson(Component component) {
            JsonObject object = new JsonObject();
            ComponentContents contents = component.m_214077_();
            if (contents instanceof LiteralContents literal) {
                object.addProperty("text", literal.text());
            } else if (contents instanceof TranslatableContents translatable) {
                object.addProperty("translate", translatable.m_237508_());
                if (translatable.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.m_237523_()) {
                        with.add(arg instanceof Component argument ? toJson(argument) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    object.add("with", with);
                }
            } else if (contents instanceof KeybindContents keybind) {
                object.addProperty("keybind", keybind.name());
            } else {
                // Any other contents serialize as empty text here. The library writes score,
                // selector and nbt contents and throws for contents it cannot serialize.
                object.addProperty("text", "");
            }
            writeStyle(component.m_7383_(), object);
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toJson(sibling));
                object.add("extra", extra);
            }
            return object;
        }

        private static void writeStyle(Style style, JsonObject object) {
            if (style.m_131135_() != null) object.addProperty("color", style.m_131135_().serialize());
            if (style.boldValue() != null) object.addProperty("bold", style.boldValue());
            if (style.italicValue() != null) object.addProperty("italic", style.italicValue());
            if (style.underlinedValue() != null) object.addProperty("underlined", style.underlinedValue());
            if (style.strikethroughValue() != null) object.addProperty("strikethrough", style.strikethroughValue());
            if (style.obfuscatedValue() != null) object.addProperty("obfuscated", style.obfuscatedValue());
            if (style.m_131189_() != null) object.addProperty("insertion", style.m_131189_());
            if (style.fontValue() != null) object.addProperty("font", style.fontValue().toString());
            if (style.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.getClickEvent().getAction().getName());
                click.addProperty("value", style.getClickEvent().getValue());
                object.add("clickEvent", click);
            }
            if (style.getHoverEvent() != null) {
                // Only a show_text hover event is written; hover events with other actions are
                // dropped here, while the library also serializes show_item and show_entity.
                Component text = style.getHoverEvent().getValue(HoverEvent.Action.f_130831_);
                if (text != null) {
                    JsonObject hover = new JsonObject();
                    hover.addProperty("action", HoverEvent.Action.f_130831_.getName());
                    hover.add("contents", toJson(text));
                    object.add("hoverEvent", hover);
                }
            }
        }

        private static Style readStyle(JsonObject object) {
            Style style = Style.f_131099_;
            if (object.has("color")) style = style.m_131148_(TextColor.parseColor(object.get("color").getAsString()));
            if (object.has("bold")) style = style.m_131136_(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.m_131155_(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.m_131162_(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.m_178522_(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.m_178524_(object.get("obfuscated").getAsBoolean());
            if (object.has("insertion")) style = style.m_131138_(object.get("insertion").getAsString());
            if (object.has("font")) style = style.m_131150_(ResourceLocation.m_135820_(object.get("font").getAsString()));
            if (object.has("clickEvent")) {
                JsonObject click = object.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.getByName(click.get("action").getAsString());
                // Every named action is kept here, open_file included, while the library's style
                // reader drops actions not allowed from a server, open_file among them.
                if (action != null) style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (object.has("hoverEvent")) {
                JsonObject hover = object.getAsJsonObject("hoverEvent");
                // Only show_text with a contents key is read here; the library also reads
                // show_item and show_entity and the older value key.
                if (HoverEvent.Action.f_130831_.getName().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(hover.get("contents"))));
                }
            }
            return style;
        }
    }
}
