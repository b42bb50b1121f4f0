package mojo;

/** Creates text-wrapper objects by type. */
public abstract class WrapperFactory
{
	/** Singleton factory instance. */
	public static WrapperFactory instance;

	public WrapperFactory()
	{
		// The most recently constructed factory is the one initWrappers uses.
		instance = this;
	}

	/** Creates a new text-wrapper given an internal type-ID. */
	public abstract BaseLoader createWrapper(int type);
}
