package androidx.lifecycle

// The lifecycle library's observer and owner under the minified names app/ads/AppLifecycleObserver
// reads them by: e_2 = DefaultLifecycleObserver (c = onCreate, i = onStart, a = onResume, f = onPause,
// l = onStop, b = onDestroy), x_2 = LifecycleOwner.
typealias x_2 = LifecycleOwner

interface e_2 : DefaultLifecycleObserver {
    fun c(owner: x_2) {}
    fun i(owner: x_2) {}
    fun a(owner: x_2) {}
    fun f(owner: x_2) {}
    fun l(owner: x_2) {}
    fun b(owner: x_2) {}

    override fun onCreate(owner: LifecycleOwner) = c(owner)
    override fun onStart(owner: LifecycleOwner) = i(owner)
    override fun onResume(owner: LifecycleOwner) = a(owner)
    override fun onPause(owner: LifecycleOwner) = f(owner)
    override fun onStop(owner: LifecycleOwner) = l(owner)
    override fun onDestroy(owner: LifecycleOwner) = b(owner)
}
