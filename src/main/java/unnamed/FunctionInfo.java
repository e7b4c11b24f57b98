package unnamed;

/**
 * A callable that is a function.
 */
public interface FunctionInfo extends Invocable {

    /**
     * Returns {@code true} if this function has been declared as 'external' in code
     */
    public boolean isExternal();

    /**
     * Returns {@code true} if this function has been declared as 'infix' in code
     */
    public boolean isInfix();

    /**
     * Returns {@code true} if this function has been declared as 'inline' in code
     */
    public boolean isInline();

    /**
     * Returns {@code true} if this function has been declared as 'operator' in code
     */
    public boolean isOperator();

    /**
     * Returns {@code true} if this function has been declared as 'suspend' in code
     */
    public boolean isSuspend();
}
