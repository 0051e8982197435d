package unnamed;

/**
 * A component whose content is a Repeater named after it with the suffix "Container".
 */
public final class ContainerWidget
extends Component {
    public ContainerWidget(String name) {
        super(name);
    }

    protected final void createContainer() {
        this.container = new Repeater(new StringBuffer().append(this.getName()).append("Container").toString());
        this.container.setFocused(true, true);
        // The parent is set first so that placeContainer can reach this widget.
        this.container.setParent(this);
        this.placeContainer();
    }
}
