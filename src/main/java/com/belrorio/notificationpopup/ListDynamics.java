package com.belrorio.notificationpopup;

import com.belrorio.notificationpopup.model.Notification;

/**
 * Changes a screen that lists notifications applies to its list and views.
 */
public interface ListDynamics {

    void onAddItem(Notification notification);

    void onUpdateItem(Notification notification);

    void onDeleteItem(Notification notification);

    void onDeleteAllItems();
}
