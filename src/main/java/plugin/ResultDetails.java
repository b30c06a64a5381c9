package plugin;

/**
 * The details that a task gives for a reply.
 */
public class ResultDetails {
}
