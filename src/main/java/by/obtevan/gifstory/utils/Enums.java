/*
 * Offers two varargs helpers over enum constants: one collects their name() strings into a set,
 * and the other tests whether one constant is among a list. Both reject a null array up front.
 */
package by.obtevan.gifstory.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Collection of helper methods for Enums.
 * 
 */
public class Enums {

	public static Set<String> toNames(Enum<?>... enumValues) {
		Preconditions.checkNotNull(enumValues, "Enum values must not be null!");

		// A HashSet is used, so passing a constant twice yields one name and the order of the
		// input is not kept.
		Set<String> names = Sets.newHashSet();
		for (Enum<?> enumValue : enumValues) {
			names.add(enumValue.name());
		}
		return names;
	}

	public static boolean equalsAny(Enum<?> enumEntry, Enum<?>... enumValues) {
		Preconditions.checkNotNull(enumValues, "Enum values must not be null!");
		Preconditions.checkNotNull(enumEntry, "Enum entry must not be null!");

		// Enum equality is identity, so this is a linear membership test; an empty list of values
		// returns false.
		for (Enum<?> enumValue : enumValues) {
			if (enumEntry.equals(enumValue)) {
				return true;
			}
		}
		return false;
	}

}
