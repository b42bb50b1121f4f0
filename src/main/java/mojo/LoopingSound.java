/*
 * Holds a volume, starting at 100, and a looping flag, and writes both into a text description.
 * play and release do nothing here and can be overridden.
 */
package mojo;

public class LoopingSound extends Element {
    protected int volume = 100;
    protected boolean looping;

    public final void resetVolume(int i) {
		volume = 100;
	}

	@Override
	public final void describe(TextBuilder tb) {
		// Gives, for example, " volume=100 looping=false".
		NumberWriter.writeDecimal(tb.append(" volume="), volume);
		tb.append(" looping=").appendBoolean(looping);
	}
	
	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void play() {
	}
	
	public void release() {
	}
}
