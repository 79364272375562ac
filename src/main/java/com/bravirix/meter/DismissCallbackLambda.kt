package com.bravirix.meter

import androidx.compose.runtime.Composable

@Composable
fun DismissCallbackLambda(sheet: SheetController) {
    // The dismiss button only hides the sheet and does nothing else.
    DismissButton({ dismiss(sheet) })
}

private fun dismiss(sheet: SheetController) {
    sheet.setVisible(false)
}
