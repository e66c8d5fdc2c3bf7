/*
 * Reads creative_inventory/categories.json from the client resources and turns its main, echo and
 * ruins arrays into category lists, each with a label, an icon stack and an item filter. Main and
 * ruins categories match by item registry id. A two-pass scheme lets fallback categories take
 * items that no other category lists. Echo categories match blueprint stacks by their state,
 * starter flag, disabled flag or rarity. Any parse or lookup failure is rethrown as an
 * IllegalStateException, so a bad file stops the sidebar from being built.
 */
package com.renvivel.goeticlegacy.client.creative;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class CreativeInventoryCategories {
	/**
	 * filter decides whether a tab stack is listed under this category; label and icon are what
	 * the sidebar draws.
	 */
	public record Category(String id,Component label,ItemStack icon,Predicate<ItemStack> filter){}
	/**
	 * Each list keeps the JSON order, which is the index order the sidebar pages through.
	 */
	public record Definitions(List<Category> main,List<Category> echoes,List<Category> ruins){}
	private CreativeInventoryCategories(){}
	public static Definitions load(){
		try(var r=Minecraft.m_91087_().m_91098_().m_215593_(new ResourceLocation("goeticlegacy","creative_inventory/categories.json")).m_215508_()){
			var root=JsonParser.parseReader(r).getAsJsonObject();
			var main=new ArrayList<Category>();
			// Union of the items named by every main category except "all"; fallback categories
			// exclude exactly this set.
			var explicitItems=new HashSet<ResourceLocation>();
			for(var value:root.getAsJsonArray("main")){
				var c=value.getAsJsonObject();
				var id=c.get("id").getAsString();
				if(id.equals("all")) continue;
				var categoryItems=new HashSet<ResourceLocation>();
				for(var item:c.getAsJsonArray("items")){
					var key=new ResourceLocation(item.getAsString());
					// Duplicates are rejected only within one category here; the same item in two
					// main categories is allowed and shows under both.
					if(!categoryItems.add(key)) throw new IllegalArgumentException("Duplicate item in creative category "+id+": "+item);
					explicitItems.add(key);
				}
			}
			// The second pass includes "all", so every entry, "all" included, needs items,
			// fallback and icon fields, or get yields null and the load fails.
			for(var value:root.getAsJsonArray("main")){
				var c=value.getAsJsonObject();
				var id=c.get("id").getAsString();
				var items=new HashSet<ResourceLocation>();
				for(var item:c.getAsJsonArray("items")) items.add(new ResourceLocation(item.getAsString()));
				var fallback=c.get("fallback").getAsBoolean();
				// For example, an item listed in no main category passes every fallback category's
				// filter, while an item listed only in "tools" passes just "tools" and "all". The
				// registry key is looked up again for each stack tested.
				main.add(new Category(id,Component.m_237115_("creative_category.goeticlegacy."+id),item(c.get("icon").getAsString()),s->id.equals("all")||items.contains(ForgeRegistries.ITEMS.getKey(s.m_41720_()))||fallback&&!explicitItems.contains(ForgeRegistries.ITEMS.getKey(s.m_41720_()))));
			}
			var echoes=new ArrayList<Category>();
			for(var value:root.getAsJsonArray("echo")){
				var c=value.getAsJsonObject();
				var id=c.get("id").getAsString();
				var match=c.get("match").getAsString();
				// Echo icons are always blueprint stacks; the "all" entry keeps a plain one with
				// no State or Rarity tags.
				var icon=new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
				if(!id.equals("all")){
					icon.m_41784_().m_128405_("State",PrefabBlueprintItem.BlueprintState.READY.getValue());
					// The icon's rarity uses iconRarity first, then rarity, then "common".
					var iconRarity=c.has("iconRarity")?c.get("iconRarity").getAsString():(c.has("rarity")?c.get("rarity").getAsString():"common");
					icon.m_41784_().m_128359_("Rarity",iconRarity);
					if(match.equals("disabled")) PrefabBlueprintItem.setDisabled(icon,true);
				}
				var label=Component.m_237115_(c.has("translationKey")?c.get("translationKey").getAsString():"creative_category.goeticlegacy.echo_all");
				// The rarity field is read each time a stack is tested, and a missing rarity
				// becomes an empty string. An unknown match value fails only when a blueprint
				// stack is filtered, not at load.
				echoes.add(new Category(id,label,icon,s->matchesEcho(s,match,c.has("rarity")?c.get("rarity").getAsString():"")));
			}
			// Same precedence as the main tab: explicit rows win, fallback categories take the unassigned rest.
			var ruins=new ArrayList<Category>();
			var ruinItems=new HashSet<ResourceLocation>();
			for(var value:root.getAsJsonArray("ruins")){
				var c=value.getAsJsonObject();
				if(c.get("id").getAsString().equals("all")) continue;
				// Unlike main, a repeat anywhere across the ruin categories throws, so each listed
				// ruin item belongs to a single category.
				for(var item:c.getAsJsonArray("items")) if(!ruinItems.add(new ResourceLocation(item.getAsString()))) throw new IllegalArgumentException("Duplicate ruin category item: "+item);
			}
			for(var value:root.getAsJsonArray("ruins")){
				var c=value.getAsJsonObject();
				var id=c.get("id").getAsString();
				var items=new HashSet<ResourceLocation>();
				for(var item:c.getAsJsonArray("items")) items.add(new ResourceLocation(item.getAsString()));
				var fallback=c.get("fallback").getAsBoolean();
				ruins.add(new Category(id,Component.m_237115_("creative_category.goeticlegacy.ruins_"+id),item(c.get("icon").getAsString()),s->id.equals("all")||items.contains(ForgeRegistries.ITEMS.getKey(s.m_41720_()))||fallback&&!ruinItems.contains(ForgeRegistries.ITEMS.getKey(s.m_41720_()))));
			}
			// Immutable copies are handed to the sidebar.
			return new Definitions(List.copyOf(main),List.copyOf(echoes),List.copyOf(ruins));
		}catch(Exception e){ throw new IllegalStateException("Cannot load creative inventory categories",e); }
	}
	/**
	 * An unknown icon id throws, and the outer catch wraps and rethrows it.
	 */
	private static ItemStack item(String id){
		var item=ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
		if(item==null) throw new IllegalArgumentException("Missing creative category icon: "+id);
		return new ItemStack(item);
	}
	/**
	 * "all" matches any stack; every other mode first requires a blueprint item, so non-blueprint
	 * stacks return false before the mode is checked.
	 */
	private static boolean matchesEcho(ItemStack stack,String match,String rarity){
		if(match.equals("all")) return true;
		if(!(stack.m_41720_() instanceof PrefabBlueprintItem)) return false;
		var nonempty=PrefabBlueprintItem.getState(stack)!=PrefabBlueprintItem.BlueprintState.EMPTY;
		return switch(match){
			case "nonempty" -> nonempty;
			case "starter" -> PrefabBlueprintItem.isStarter(stack);
			case "disabled" -> PrefabBlueprintItem.isDisabled(stack);
			// Rarity is compared only for non-empty blueprints, so an empty blueprint never lands
			// in a rarity category.
			case "rarity" -> nonempty&&PrefabBlueprintItem.getEffectivePrefabRarity(stack)==PrefabRarity.fromString(rarity);
			default -> throw new IllegalArgumentException("Unknown echo category: "+match);
		};
	}
}
