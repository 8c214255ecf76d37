package app.renlera.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Test
    fun editorLinkReachesThePageWithItsTokenAndChannel() {
        startHost()
        // The channel after "renlera-" in the host matches the running one, so the editor starts
        // with the token from the query.
        Renlera.handleDeepLink("renlera-x://renlera-CH/editor?token=T")
        idle()
        assertEquals(listOf("editor.start", "T"), page().commands().last())
        assertEquals("CH", page().channel)
        assertEquals("T", page().editorToken)
    }

    @Test
    fun inspectorLinkOpensTheInspector() {
        startHost()
        Renlera.handleDeepLink("renlera-x://renlera-CH/inspector")
        idle()
        assertEquals(listOf("inspector.open"), page().commands().last())
    }

    @Test
    fun linkOfAnotherSchemeDoesNothing() {
        startHost()
        // The received count is taken before the links, so any message they caused would show as a
        // larger count.
        val before = page().received.size
        Renlera.handleDeepLink("https://renlera-CH/inspector")
        // The host is "renlera-" with nothing after it, so the link has no channel.
        Renlera.handleDeepLink("renlera-x://renlera-/inspector")
        idle()
        assertEquals(before, page().received.size)
    }

    @Test
    fun linkBeforeAnyStartStartsTheSdkOnItsChannel() {
        resetRenlera()
        Renlera.initSdkWithContextOnly(RuntimeEnvironment.getApplication())
        idle()
        // The token is URL-decoded: %20 becomes a space, and the plus sign stays a plus.
        Renlera.handleDeepLink("renlera-x://renlera-LINKED/editor?token=a%20b+c")
        idle()
        assertEquals("LINKED", page().channel)
        assertEquals(listOf("editor.start", "a b+c"), page().commands().last())
    }
}
