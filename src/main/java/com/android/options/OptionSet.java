/*
 * Holds a set of int flags whose allowed bits a subclass defines through getValidMask and
 * checkOptions. The int constructor and applyOptions validate a whole value before replacing every
 * flag. setOption turns single bits on or off without checks. Equality, hash and text all come
 * from the flags alone.
 */
package com.android.options;

import com.adobe.internal.xmp.XMPException;

import java.util.Map;

public abstract class OptionSet
{
	private int flags = 0;
	private Map extras = null;

	public OptionSet()
	{}

	@SuppressWarnings("unused")
	public OptionSet(int options) throws XMPException
	{
		validateOptions(options);
		applyOptions(options);
	}

	private void validateOptions(int options) throws XMPException
	{
		// Example: mask 0xF and options 0x12 leave invalid bits 0x10, which the message reports as
		// 0x10.
		int invalid = options & ~getValidMask();

		if (invalid != 0)
			throw new XMPException("The option bit(s) 0x"
					+ Integer.toHexString(invalid) + " are invalid!", 103);

		checkOptions(options);
	}

	public void setOption(int option, boolean on)
	{
		if (on)
			flags |= option;
		else
			flags &= ~option;
	}

	protected boolean hasOption(int option)
	{
		return (flags & option) != 0;
	}

	public void applyOptions(int options) throws XMPException
	{
		validateOptions(options);
		flags = options;
	}

	@SuppressWarnings({ "UnusedParameters", "unused" })
	protected void checkOptions(int options) throws XMPException
	{
		// Do nothing; the subclass will handle if necessary
	}

	protected abstract int getValidMask();

	@Override
    public boolean equals(Object obj)
	{
		return getOptions() == ((OptionSet) obj).getOptions();
	}

	public int getOptions()
	{
		return flags;
	}

	@Override
    public int hashCode()
	{
		return getOptions();
	}

	@Override
    public String toString()
	{
		// Flags 258 print as 0x102.
		return "0x" + Integer.toHexString(flags);
	}
}
