/*
 * Base for objects that send events up to a parent listener and print themselves for debugging.
 * attach folds each new listener into the one held so far through CompositeListener.combine, and
 * dispatch passes every event, with this element as source, to the result. toString wraps the
 * class name, identity hash and whatever a subclass's describe adds in angle brackets.
 */
package mojo;

public class Element extends Listener
{
    private Listener parent;

    /**
     * Translates each entry in place through Platform.encodeName and returns the same array the
     * caller passed in.
     */
    public static String[] encodeAll(String[] str)
    {
        for(int i = 0; i < str.length; i++)
            str[i] = Platform.encodeName(str[i]);
        
        return str;
    }
    
    public void dispose()
    {
    }
    
    /**
     * Before any attach call the parent is null and the event is dropped.
     */
    public final void dispatch(int eventType, Object message)
    {
        if(parent != null)
            parent.onEvent(eventType, this, message);
    }
    
    public final void attach(Listener l)
    {
        parent = CompositeListener.combine(parent, l);
    }
    
    public void describe(TextBuilder builder)
    {
    }

    @Override
    public String toString()
    {
        TextBuilder builder = new TextBuilder();

        builder.appendChar('<');
        builder.append(getClass().getName());
        builder.appendChar('@');
        builder.append(Integer.toHexString(Platform.identityHash(this)));
        // Subclasses append their own fields here, each starting with a space, so they land after
        // the hex hash and before '>'.
        describe(builder);
        builder.appendChar('>');

        return builder.toString();
    }
}
