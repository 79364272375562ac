package com.bravirix.meter

import androidx.compose.runtime.Composable

@Composable
fun AppRootLambda(scope: b.c.b.b.a, state: b.c.e.aB) {
    SplashScreen({ closeDrawer(state) })
}

private fun closeDrawer(state: b.c.e.aB) {
    // This always closes the drawer and never toggles it.
    setDrawerOpen(state, false)
}
