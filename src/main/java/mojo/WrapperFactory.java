package mojo;

/** Creates loader objects by type: text wrappers and the game's data types. */
public abstract class WrapperFactory
{
	/** Singleton factory instance. */
	public static WrapperFactory instance;

	public WrapperFactory()
	{
		// The most recently constructed factory is the one initWrappers uses.
		instance = this;
	}

	/** Creates a new loader given an internal type-ID. */
	public abstract BaseLoader createWrapper(int type);
}
