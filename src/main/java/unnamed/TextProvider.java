/*
 * Declares a single method that supplies a piece of text on request.
 */
package unnamed;

public interface TextProvider
{

    public abstract String getText();
}
