/*
 * Units for SearchDialog's size spinners; each multiplier turns the typed number into bytes, MB
 * being 1024 × 1024.
 */
package com.android.mixplorer.dialogs;

enum SizeUnit
{
	B(1),
	KB(1024),
	MB(1048576),
	GB(1073741824);
	private int	multiplier;
	private SizeUnit(int i)
	{
		this.multiplier = i;
	}

	public long getMultiplier()
	{
		return multiplier;
	}
}
