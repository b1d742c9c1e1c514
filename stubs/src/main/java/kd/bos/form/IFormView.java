/*
 * Stand-in for the Kingdee Cosmic platform: a shown form, as plug-ins see it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    <T> T getService(Class<T> serviceType);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object returnData);

    void invokeOperation(String operateKey);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void showLoading(LocaleString text);

    void hideLoading();

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);
}
