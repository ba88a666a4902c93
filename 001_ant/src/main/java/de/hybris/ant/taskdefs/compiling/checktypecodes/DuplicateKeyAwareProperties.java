/*
 * A Properties subclass that records the keys seen more than once while Properties.load fills it,
 * because load routes every entry through put. Each repeat is stored as an Item in a set sorted by
 * typecode and then by name, so the set comes back in a stable order.
 */
package de.hybris.ant.taskdefs.compiling.checktypecodes;

import java.util.Comparator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class DuplicateKeyAwareProperties extends Properties
{

	/**
	 * Example: for lines "100=A", "100=B", "100=B" the set holds only (100, B). The first
	 * occurrence is never recorded, and equal repeats collapse.
	 */
	final Set<Item> duplicatedKeyEntries = new TreeSet<>(Comparator.comparingInt(Item::getTypecode).thenComparing(Item::getName));

	public Set<Item> getDuplicatedKeyEntries()
	{
		return duplicatedKeyEntries;
	}

	@SuppressWarnings("squid:S2589")
	@Override
	public synchronized Object put(final Object key, final Object value)
	{
		// A repeated key that is not a decimal integer makes parseInt throw NumberFormatException
		// and aborts loading.
		final Object loadedItem = get(key);
		if (loadedItem != null)
		{
			final Item item = new Item(Integer.parseInt((String) key), (String) value);
			duplicatedKeyEntries.add(item);
		}

		return super.put(key, value);
	}

	static class Item
	{
		final int typecode;
		final String name;

		private Item(final int typecode, final String name)
		{
			this.typecode = typecode;
			this.name = name;
		}

		public int getTypecode()
		{
			return typecode;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return String.format("\tTypecode: %d, item name: %s", typecode, name);
		}
	}
}
