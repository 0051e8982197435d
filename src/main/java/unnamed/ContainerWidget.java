package unnamed;

/**
 * A component whose content is a Repeater named after it with the suffix "Container".
 */
public final class ContainerWidget
extends Component {
    public ContainerWidget(String name) {
        super(name);
    }

    protected final void build() {
        this.container = new Repeater(new StringBuffer().append(this.getName()).append("Container").toString());
        this.container.setFlags(true, true);
        // The owner is set before refresh so that refresh can reach this widget.
        this.container.setOwner(this);
        this.refresh();
    }
}
