// Stand-in for androidx.activity's ComponentActivity (not served): an Activity whose Lifecycle follows its callbacks.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class ComponentActivity : Activity(), LifecycleOwner {
  private val registry = ActivityLifecycle()
  override val lifecycle: Lifecycle get() = registry

  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.move(Lifecycle.Event.ON_CREATE) }
  override fun onStart() { super.onStart(); registry.move(Lifecycle.Event.ON_START) }
  override fun onResume() { super.onResume(); registry.move(Lifecycle.Event.ON_RESUME) }
  override fun onPause() { registry.move(Lifecycle.Event.ON_PAUSE); super.onPause() }
  override fun onStop() { registry.move(Lifecycle.Event.ON_STOP); super.onStop() }
  override fun onDestroy() { registry.move(Lifecycle.Event.ON_DESTROY); super.onDestroy() }

  private inner class ActivityLifecycle : Lifecycle() {
    private val observers = mutableListOf<LifecycleEventObserver>()
    override var currentState = State.INITIALIZED

    /**
     * A new observer gets no catch-up events, unlike the real registry, and an observer that isn't
     * a LifecycleEventObserver fails the cast.
     */
    override fun addObserver(observer: LifecycleObserver) { observers += observer as LifecycleEventObserver }
    override fun removeObserver(observer: LifecycleObserver) { observers -= observer as LifecycleEventObserver }

    fun move(event: Event) {
      currentState = event.targetState
      observers.toList().forEach { it.onStateChanged(this@ComponentActivity, event) }
    }
  }
}
