package mobile.infosysta.com.mobileforjiraservicedeskportal

// Runnable that does nothing.
internal object PortalsHeaderNoOp : Runnable {
    /**
     * This is a stateless singleton, so one instance can serve wherever a Runnable is needed.
     */
    override fun run() { }
}
