/*
 * Describes a callable element that can be invoked by position or with a map of named arguments,
 * and exposes its signature and modifiers for inspection.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * An object that can be called.
 */
public interface Invocable extends Annotated {

    /** Call this callable with the specified {@code args} as its arguments. */
    public Object call(Object... args);

    /** Like {@link #call}, but takes named arguments as a map. */
    public Object callBy(Map map);

    /** The parameters for this callable. */
    public List getParameters();

    /** The static return type of this callable. */
    public TypeInfo getReturnType();

    public List getTypeParameters();

    public Visibility getVisibility();

    public boolean isAbstract();

    public boolean isFinal();

    public boolean isOpen();
}
