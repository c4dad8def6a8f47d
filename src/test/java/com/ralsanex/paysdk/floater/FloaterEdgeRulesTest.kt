package com.ralsanex.paysdk.floater

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Where a released ball docks, and which way its panel opens. */
class FloaterEdgeRulesTest {

    @Test
    fun ballDocksHalfPastTheNearestEdge() {
        // Screen 1000 x 2000, ball 100.
        assertEquals(FloaterEdge.LEFT, nearestEdge(0, 900, 100, 1000, 2000))
        assertEquals(FloaterEdge.RIGHT, nearestEdge(880, 900, 100, 1000, 2000))
        assertEquals(FloaterEdge.TOP, nearestEdge(450, 20, 100, 1000, 2000))
        assertEquals(FloaterEdge.BOTTOM, nearestEdge(450, 1890, 100, 1000, 2000))
        // A tie keeps the first edge: centred in the width docks left.
        assertEquals(FloaterEdge.LEFT, nearestEdge(450, 950, 100, 1000, 2000))
        assertEquals(-50f to 0f, dockOffset(FloaterEdge.LEFT, 100))
        assertEquals(50f to 0f, dockOffset(FloaterEdge.RIGHT, 100))
        assertEquals(0f to -50f, dockOffset(FloaterEdge.TOP, 100))
        assertEquals(0f to 50f, dockOffset(FloaterEdge.BOTTOM, 100))
    }

    @Test
    fun panelOpensUpOnlyWhenItDoesNotFitBelowAndAboveIsLarger() {
        assertTrue(panelUpwards(700, 100, 300, 1000))
        assertFalse(panelUpwards(500, 100, 300, 1000)) // fits below
        assertFalse(panelUpwards(100, 100, 900, 1000)) // too tall, but less room above
    }
}
