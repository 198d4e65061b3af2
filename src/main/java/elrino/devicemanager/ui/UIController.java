/*
 * Callback that receives a page's UI elements once the page is finished.
 */
package elrino.devicemanager.ui;

import java.util.Collection;

public interface UIController {
    void onPageFinished(Collection<UIElement> elements);
}
