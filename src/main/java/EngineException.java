/**
 * Checked exception that carries only a message string, with no cause.
 */
public class EngineException extends Exception
{
      public EngineException(String message)
      {
            super(message);
      }
}
