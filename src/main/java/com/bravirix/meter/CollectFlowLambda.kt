package com.bravirix.meter

private suspend fun CollectFlowLambda(flow: b.c.f.i.c.L) {
    // Each callback from this call runs the primary action.
    b.c.b.a.bO.a(flow) { performPrimaryAction() }
}
