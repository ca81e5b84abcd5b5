package com.evretor.filemanager

import com.evretor.app.R
import com.evretor.app.ui.Action

private fun FileList.buildStorageActions(): List<Action> {
    val actions = mutableListOf<Action>()
    val list = this

    actions.add(
        Action(
            icon = R.drawable.ic_phone_android_48dp,
            label = "Storage"
        ) {
            list.openNode(rootNode)
            true
        }
    )

    // A local copy allows the null check and fixes the node the action opens when the list is
    // built.
    val sdCardNode = homeNode
    if (sdCardNode != null) {
        actions.add(
            Action(
                icon = R.drawable.ic_sd_card_48dp,
                label = "Sd Card"
            ) {
                list.openNode(sdCardNode)
                true
            }
        )
    }

    // One "Usb" action per storage node. The order is Storage, then Sd Card, then these.
    for (storageNode in storageNodes) {
        actions.add(
            Action(
                icon = R.drawable.ic_usb_48dp,
                label = "Usb"
            ) {
                list.openNode(storageNode)
                true
            }
        )
    }

    return actions
}

fun FileList.getStorageActions(): List<Action> {
    return buildStorageActions()
}
