package unnamed;

/**
 * Thrown by XmlParser when the stream ends before a read could start.
 */
public final class EndOfParse extends Exception
{
}
