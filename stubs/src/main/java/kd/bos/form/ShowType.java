// Stand-in for the application platform: how a shown form is opened.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
