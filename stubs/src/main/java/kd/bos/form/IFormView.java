// Stand-in for the application platform: the view of an open form (controls, model, show parameter, client actions).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);
}
