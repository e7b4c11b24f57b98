package unnamed;

import java.util.List;

/** An element that may carry annotations. */
public interface Annotated {

    /** Annotations present on this element. */
    public List getAnnotations();
}
