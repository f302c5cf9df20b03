/*
 * Option set of int flags with chainable setters and getters for single bits, built on OptionSet.
 * Validation runs only when a whole value is applied, through the int constructor, applyOptions or
 * mergeFrom. Bits outside getValidMask are rejected, as are 256 and 512 together and 2 with either
 * of them. The single-bit setters go through setOption, which checks nothing, so they can build
 * combinations that applyOptions would reject.
 */
package com.android.options;

import com.adobe.internal.xmp.XMPException;

public final class ExtendedOptions extends OptionSet
{
	public ExtendedOptions()
	{}

	public ExtendedOptions(int options) throws XMPException
	{
		super(options);
	}

	public ExtendedOptions setValueFlag(boolean on)
	{
		setOption(2, on);
		return this;
	}

	public void mergeFrom(ExtendedOptions info) throws XMPException
	{
		// Example: flags 2 merged with 256 give 258, which checkOptions rejects with code 103 and
		// leaves the flags unchanged; a null argument does nothing.
		if (info != null)
			applyOptions(getOptions() | info.getOptions());
	}

	public boolean isBit32()
	{
		return hasOption(32);
	}

	public ExtendedOptions setBit16(boolean on)
	{
		setOption(16, on);
		return this;
	}

	public boolean isBit64()
	{
		return hasOption(64);
	}

	public ExtendedOptions setBit32(boolean on)
	{
		setOption(32, on);
		return this;
	}

	@Override
    public void checkOptions(int options) throws XMPException
	{
		if ((options & 256) > 0 && (options & 512) > 0)
			throw new XMPException("IsStruct and IsArray options are mutually exclusive", 103);

		// 768 is 256 | 512.
		if ((options & 2) > 0 && (options & 768) > 0)
			throw new XMPException("Structs and arrays can't have \"value\" options", 103);
	}

	public boolean isBit256()
	{
		return hasOption(256);
	}

	public ExtendedOptions setBit64(boolean on)
	{
		setOption(64, on);
		return this;
	}

	public boolean isBit512()
	{
		return hasOption(512);
	}

	@Override
    protected int getValidMask()
	{
		return -2147475470;
	}

	public ExtendedOptions setBit128(boolean on)
	{
		setOption(128, on);
		return this;
	}

	public ExtendedOptions setBit256(boolean on)
	{
		setOption(256, on);
		return this;
	}

	public ExtendedOptions setBit512(boolean on)
	{
		setOption(512, on);
		return this;
	}

	public boolean isBit1024()
	{
		return hasOption(1024);
	}

	public ExtendedOptions setBit1024(boolean on)
	{
		setOption(1024, on);
		return this;
	}

	public boolean isBit2048()
	{
		return hasOption(2048);
	}

	public ExtendedOptions setBit2048(boolean on)
	{
		setOption(2048, on);
		return this;
	}

	public boolean isBit4096()
	{
		return hasOption(4096);
	}

	public ExtendedOptions setBit4096(boolean on)
	{
		setOption(4096, on);
		return this;
	}

	public boolean isSignBit()
	{
		// Integer.MIN_VALUE is the sign bit, bit 31.
		return hasOption(Integer.MIN_VALUE);
	}

	public ExtendedOptions setSignBit(boolean on)
	{
		setOption(Integer.MIN_VALUE, on);
		return this;
	}

	public boolean isStructOrArray()
	{
		// For any flags, exactly one of isStructOrArray and isPlain is true.
		return (getOptions() & 768) > 0;
	}

	public boolean isPlain()
	{
		return (getOptions() & 768) == 0;
	}
}
