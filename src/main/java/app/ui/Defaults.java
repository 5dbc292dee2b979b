package app.ui;

/**
 * Holds a boxed false for callers that need a Boolean object rather than a primitive.
 */
public abstract class Defaults {
    /**
     * Shared boolean false constant.
     */
    public static final Boolean DEMO = false;
}
