/*
 * Produces a component value from the ComponentContainer that it is given.
 */
package components;

import container.ComponentContainer;

public interface ComponentFactory {
    Object getValue(ComponentContainer container);
}
