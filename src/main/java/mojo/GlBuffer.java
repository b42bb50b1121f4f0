package mojo;

import javax.microedition.khronos.opengles.GL11;

public abstract class GlBuffer extends Element
{
	int size;
	int usage;
	int target;

	@Override
	public void onCreate()
	{
		
	}

	abstract void allocate(GL11 gL11);

	abstract void upload(GL11 gL11, int i, int j, int k);

	abstract void uploadRange(GL11 gL11, int i, int j, int k, int l);

	/**
	 * Size prints in decimal, and usage and target print in hex. For example, usage 35044 prints
	 * as 88e4.
	 */
	@Override
	public final void describe(TextBuilder textBuilder)
	{
		NumberWriter.writeDecimal(textBuilder.append(" size="), size);
		textBuilder.append(" usage=").append(Integer.toHexString(usage));
		textBuilder.append(" target=").append(Integer.toHexString(target));
	}

	/**
	 * uploadInts and uploadShorts do nothing here, so calls on a type that does not override them
	 * have no effect.
	 */
	public void uploadInts(int[] object, int i, int j, int k)
	{
		
	}
	
	public void uploadShorts(short[] object, int i, int j, int k)
	{
		
	}
	
	abstract void bindRange(GL11 gL11, int i, int j, int k, int l);

	abstract void updateRange(GL11 gL11, int i, int j, int k, int l);
}
