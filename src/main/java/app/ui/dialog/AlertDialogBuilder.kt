package app.ui.dialog

typealias AlertDialogBuilder = com.google.android.material.dialog.MaterialAlertDialogBuilder
