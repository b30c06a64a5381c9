package plugin;

/**
 * The information that a task gives for a reply.
 */
public class ResultInfo {
}
