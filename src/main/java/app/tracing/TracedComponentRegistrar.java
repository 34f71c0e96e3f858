package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of each named Firebase component so that every instance creation is bracketed
 * by a trace section labeled with the component name. Unnamed components pass through unchanged,
 * and list order is kept.
 */
public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

  private static Object traceComponent(
      String name, Component<?> component, ComponentContainer container) {
    // end sits in finally so the section closes even when the factory throws, keeping begin and
    // end paired.
    try {
      TraceSection.begin(name);
      return component.getFactory().create(container);
    } finally {
      TraceSection.end();
    }
  }

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> components = new ArrayList<>();
    for (Component<?> component : registrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        @SuppressWarnings("unchecked")
        Component<Object> original = (Component<Object>) component;
        // The lambda captures original, which still holds the unwrapped factory that
        // traceComponent invokes.
        component =
            original.withFactory(container -> traceComponent(name, original, container));
      }
      components.add(component);
    }
    return components;
  }
}
