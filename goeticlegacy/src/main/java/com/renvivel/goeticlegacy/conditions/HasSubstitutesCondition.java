/*
 * Recipe condition with the id goeticlegacy:has_substitutes, whose test ignores its context and
 * returns ResearchScrollHelper.hasSubstitutes(). A single shared INSTANCE serves every use. The
 * nested Serializer writes no fields and always reads back that INSTANCE.
 */
package com.renvivel.goeticlegacy.conditions;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

public class HasSubstitutesCondition implements ICondition {

	private static final ResourceLocation NAME =
			new ResourceLocation("goeticlegacy", "has_substitutes");
	public static final HasSubstitutesCondition INSTANCE = new HasSubstitutesCondition();

	@Override
	public ResourceLocation getID() {
		return NAME;
	}

	@Override
	public boolean test(IContext context) {
		return ResearchScrollHelper.hasSubstitutes();
	}

	@Override
	public String toString() {
		return "has_substitutes";
	}

	public static class Serializer implements IConditionSerializer<HasSubstitutesCondition> {

		public static final Serializer INSTANCE = new Serializer();

		@Override
		public void write(JsonObject json, HasSubstitutesCondition value) {
			// 无需任何 JSON 字段
		}

		/**
		 * Any JSON object, including one with extra fields, yields the same singleton, since no
		 * field is read.
		 */
		@Override
		public HasSubstitutesCondition read(JsonObject json) {
			return HasSubstitutesCondition.INSTANCE;
		}

		@Override
		public ResourceLocation getID() {
			return HasSubstitutesCondition.NAME;
		}
	}
}
