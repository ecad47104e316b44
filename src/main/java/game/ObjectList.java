/*
 * Growable object array that appends at the end and reads by index. The owner argument is not
 * stored.
 */
package game;

final class ObjectList
{
	private Object[] items;
	private int size;
	private int growBy;

	private ObjectList(ListMenu owner, int initialSize)
	{
		size = 0;
		growBy = 10;
		items = new Object[initialSize];
	}

	ObjectList(ListMenu owner)
	{
		this(owner, 25);
	}

	public final int size()
	{
		return size;
	}

	public final void add( Object o )
	{
		int neededSize = size + 1;
		int currentSize = items.length;
		if ( neededSize > currentSize )
		{
			Object[] oldData = items;
			int newSize;
			// growBy is fixed at 10, so capacity grows 25, 35, 45 and so on.
			if ( growBy > 0 )
				newSize = currentSize + growBy;
			else
				newSize = currentSize << 1;
			if ( newSize < neededSize )
				newSize = neededSize;
			items = new Object[newSize];
			System.arraycopy( oldData, 0, items, 0, size );
		}
		items[size++] = o;
	}

	public final void clear()
	{
		// Used slots are nulled so the objects can be collected, while the capacity stays the
		// same.
		for ( int i = 0; i < size; i++ )
			items[i] = null;
		size = 0;
	}

	public final Object get( int index )
	{
		// Only the upper bound is checked here. A negative index throws from the array access
		// itself.
		if ( index >= size )
		{
			throw new ArrayIndexOutOfBoundsException( "" + index + " >= "
				+ size );
		}
		return items[index];
	}
}
