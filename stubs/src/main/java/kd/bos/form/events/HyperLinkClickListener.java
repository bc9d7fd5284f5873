// Stand-in for the application platform: hears hyperlink clicks of a list control.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
