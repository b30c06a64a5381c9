package container;

/**
 * Where components are looked up.
 */
public class ComponentContainer {
}
