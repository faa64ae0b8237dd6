/*
 * Exposes an ImageView to React Native as a native component that shows an animated or still image
 * from a file path or an asset, and reports its state back to JavaScript. Each @ReactProp setter
 * hands its value to a private handler, which reads or replaces the view's drawable and then emits
 * one of four direct events keyed by the view id. Loading runs through sourceDidChange, then
 * playApng, then loaded. Frame props run through displayFrameDidChange and seekToFrame into
 * onUpdateDidFinish. The fields live on the manager rather than on a view, so mContext, mAutoLoop
 * and animationCallback are shared by every view this instance creates.
 */
package jp.ralvinia.purenista

import android.content.res.AssetManager
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.linecorp.apng.ApngDrawable
import java.io.IOException

/**
 * Registered with React Native through getName, and its annotated setters receive prop values for
 * each view separately.
 */
class ApngManager : SimpleViewManager<ImageView>() {
    /**
     * Exclusive upper bound for dispFrame: values from 0 to 29 are accepted, and
     * displayFrameDidChange ignores anything else.
     */
    private val MAX_FRAMES = 30
    /**
     * Set by createViewInstance and read by every event and asset lookup, so none of them may run
     * before a view is created; each later view overwrites it.
     */
    private lateinit var mContext: ThemedReactContext
    /**
     * Last autoLoop prop received, shared across views; sourceDidChange uses it only when the view
     * does not already hold an ApngDrawable.
     */
    private var mAutoLoop: Boolean = false
    /**
     * Sent as frameCounts in onLoaded when the view holds no ApngDrawable (a still image);
     * nothing in this class reassigns it.
     */
    private var totalFramecount = 1
    /**
     * Passed to t() instead of 1 whenever looping is requested, both in autoLoopDidChange and in
     * playApng.
     */
    private val MAX_LOOP_COUNT = 200000000

    /**
     * Returns REACT_CLASS, the name JavaScript uses to look up this native component, so renaming
     * it breaks the JavaScript side.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactProp(name = "autoLoop")
    fun setAutoLoop(imageView: ImageView, autoLoop: Boolean) {
        Log.d("ApngManager", "setAutoLoop : " + autoLoop)
        mAutoLoop = autoLoop
        // Applies the flag to a drawable that is already loaded; a later source change reads
        // mAutoLoop again.
        autoLoopDidChange(imageView, autoLoop)
    }

    private fun autoLoopDidChange(imageView: ImageView, autoLoop: Boolean) {
        // Views holding a non-APNG drawable, or nothing at all, are left untouched.
        val apngDrawable = imageView.drawable as? ApngDrawable ?: return
        apngDrawable.t(if (autoLoop) MAX_LOOP_COUNT else 1)
    }

    @ReactProp(name = "checkApng")
    fun setCheckApng(imageView: ImageView, checkApng: Boolean) {
        Log.d("ApngManager", "setCheckApng : " + checkApng)
        this.checkApngDidChange(imageView, checkApng)
    }

    private fun checkApngDidChange(imageView: ImageView, checkApng: Boolean) {
        Log.d("ApngManager", "checkApngDidChange : call - checkApng: " + checkApng + ", imageView.id: " + imageView.id)
        // onLoaded is re-sent only when the flag is true and the view shows something; false or an
        // empty view produces no event.
        if (checkApng && imageView.drawable != null) {
            this.loaded(imageView)
        }
        return
    }

    @ReactProp(name = "dispFrame")
    fun setDispFrame(imageView: ImageView, dispFrame: Int) {
        Log.d("ApngManager", "setDispFrame : " + dispFrame)
        this.displayFrameDidChange(imageView, dispFrame)
    }

    private fun displayFrameDidChange(imageView: ImageView, dispFrame: Int) {
        // Out-of-range values are dropped silently, so no onUpdateDidFinish is sent for them.
        if (dispFrame < 0 || dispFrame >= MAX_FRAMES) {
            return
        }

        val apngDrawable = imageView.drawable as? ApngDrawable
        Log.d("ApngManager", "displayFrameDidChange frameCount : " + apngDrawable?.g())
        if (apngDrawable != null) {
            // When g() is 1 there is nothing to seek, so frame 0 is reported straight away.
            if (apngDrawable.g() == 1) {
                this.updateDidFinish(imageView, 0, apngDrawable.g())
                return
            }
            // Wraps dispFrame into the drawable's range: for example, dispFrame 7 with a g() of 5
            // gives frameIndex 2, which is sought and then reported as currentFrame 2 with
            // frameCounts 5.
            val frameIndex = dispFrame % apngDrawable.g()
            if (frameIndex < 0 || frameIndex >= apngDrawable.g()) {
                this.updateDidFinish(imageView, 0, apngDrawable.g())
                return
            }
            this.seekToFrame(frameIndex, imageView)
            this.updateDidFinish(imageView, frameIndex, apngDrawable.g())
            return
        }

        // A still image reports frame 0 of 1, while an empty view sends nothing.
        if (!(imageView.drawable is ApngDrawable) && imageView.drawable != null) {
            this.updateDidFinish(imageView, 0, 1)
        }
    }

    @ReactProp(name = "sizeFixedType")
    fun setSizeFixedType(imageView: ImageView, sizeFixedType: Boolean) {
        Log.d("ApngManager", "setSizeFixedType : " + sizeFixedType)
        return
    }

    @ReactProp(name = "source")
    fun setSource(imageView: ImageView, source: String) {
        Log.d("ApngManager", "setSource : " + source)
        this.sourceDidChange(imageView, source)
    }

    private fun sourceDidChange(imageView: ImageView, source: String?) {
        Log.d("ApngManager", "sourceDidChange : call - source: " + source)
        // A null or empty source keeps the current image and sends no event.
        if (source.isNullOrEmpty()) {
            return
        }
        Log.d("ApngManager", " this.mAutoLoop: " + mAutoLoop)
        // loop starts from the shared mAutoLoop, unless the view already shows an ApngDrawable; in
        // that case it is true only when i() on that old drawable exceeds 1.
        var loop = mAutoLoop
        val apngDrawable = imageView.drawable as? ApngDrawable
        if (apngDrawable != null)
            loop = apngDrawable.i() > 1

        // Drops the old drawable before the new one is decoded, so the view stays empty until
        // playApng sets a result.
        imageView.setImageDrawable(null)
        System.gc()

        val mManager: AssetManager = mContext.resources.assets
        try {
            playApng(source, mContext, imageView, mManager, loop)
        } catch (e: IOException) {
            // A source that can't be opened leaves the view empty and sends onError.
            this.error(imageView)
            return
        }
        // When playApng has set nothing, onLoaded is not sent.
        if (imageView.drawable == null) {
            return
        }
        this.loaded(imageView)
    }

    @ReactProp(name = "toggleStart")
    fun setToggleStart(imageView: ImageView, toggleStart: Boolean) {
        Log.d("ApngManager", "setToggleStart : " + toggleStart)
        this.toggleStartDidChange(imageView, toggleStart)
    }

    /**
     * Each view gets fit-center scaling and adjusted bounds, the same settings playApng reapplies
     * after every load.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): ImageView {
        Log.d("ApngManager", "createViewInstance!!")
        mContext = reactContext
        val imageView = ImageView(reactContext.currentActivity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setAdjustViewBounds(true);
        System.gc()
        return imageView
    }

    /**
     * Maps each event name to a registrationName of the same name, so a receiveEvent call with
     * "onLoaded" reaches the JavaScript onLoaded prop; only these four events are exported.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        super.getExportedCustomDirectEventTypeConstants()
        val export: MutableMap<String, Any> = LinkedHashMap<String, Any>()

        export.put("onLoaded", MapBuilder.of("registrationName", "onLoaded"))
        export.put("onError", MapBuilder.of("registrationName", "onError"))
        export.put("onAnimationDidFinish", MapBuilder.of("registrationName", "onAnimationDidFinish"))
        export.put("onUpdateDidFinish", MapBuilder.of("registrationName", "onUpdateDidFinish"))
        return export
    }

    /**
     * Sends onError with an empty payload to the view's id.
     */
    private fun error(imageView: ImageView) {
        val apngDrawable = imageView.drawable as? ApngDrawable
        Log.d("ApngManager", "error : call - frameCounts: " + apngDrawable?.g())
        val event: WritableMap = Arguments.createMap()
        mContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(imageView.id, "onError", event)
        Log.d("ApngManager", "error : done, imageView.id: " + imageView.id)
    }

    /**
     * The payload carries only frameCounts: the ApngDrawable's g(), or totalFramecount for a still
     * image.
     */
    private fun loaded(imageView: ImageView) {
        val apngDrawable = imageView.drawable as? ApngDrawable
        Log.d("ApngManager", "loaded : call - frameCounts: " + apngDrawable?.g())
        val event: WritableMap = Arguments.createMap()

        event.putInt("frameCounts", apngDrawable?.g() ?: totalFramecount)
        mContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(imageView.id, "onLoaded", event)
        Log.d("ApngManager", "loaded : done, imageView.id: " + imageView.id)
        return
    }

    /**
     * Used by animationCallback, which has only an id read from the drawable and not the view
     * itself.
     */
    private fun animationDidFinish(imageViewID: Int) {
        Log.d("ApngManager", "animationDidFinish : call - imageViewID: " + imageViewID)

        val event: WritableMap = Arguments.createMap()
        mContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(imageViewID, "onAnimationDidFinish", event)
        Log.d("ApngManager", "animationDidFinish : done, imageViewID: " + imageViewID)
    }

    /**
     * Used by seekToFrame, which has the view at hand; it sends the same event as the overload
     * that takes an id.
     */
    private fun animationDidFinish(imageView: ImageView) {
        val apngDrawable = imageView.drawable as? ApngDrawable
        Log.d("ApngManager", "animationDidFinish : call - frameCounts: " + apngDrawable?.g())

        val event: WritableMap = Arguments.createMap()
        mContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(imageView.id, "onAnimationDidFinish", event)
        Log.d("ApngManager", "animationDidFinish : done, imageView.id: " + imageView.id)
    }

    /**
     * currentFrame and frameCounts come from the caller; the drawable is looked up only for the
     * log line.
     */
    private fun updateDidFinish(imageView: ImageView, currentFrame: Int, frameCounts: Int) {
        val apngDrawable = imageView.drawable as? ApngDrawable
        Log.d("ApngManager", "updateDidFinish : call - frameCounts: " + apngDrawable?.g())

        val event: WritableMap = Arguments.createMap()
        event.putInt("currentFrame", currentFrame)
        event.putInt("frameCounts", frameCounts)
        mContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(imageView.id, "onUpdateDidFinish", event)
        Log.d("ApngManager", "updateDidFinish : done, imageView.id: " + imageView.id)
    }

    private fun updateLayout(imageView: ImageView) {
        var h = (imageView.drawable!!.intrinsicHeight
                / imageView.drawable!!.intrinsicWidth)

        var w: Int =0
        var h2: Int =0
        if (imageView.height / imageView.width > h) {
            w = imageView.drawable!!.intrinsicWidth * imageView.height / imageView.drawable!!.intrinsicHeight
            h2 = imageView.height

        } else {
            w = imageView.width
            h2 = imageView.drawable!!.intrinsicHeight * imageView.height / imageView.drawable!!.intrinsicWidth
        }
        imageView.layout(
                (imageView.width - w) / 2,
                (imageView.height - h2) / 2,
                w,
                h2)
    }

    /**
     * Joins the two supertypes into one abstract class so that a single object can be handed to
     * both o() and p().
     */
    private abstract class AbstractApngCallback : b.v.a.a.b_2(), d.h.a.b_2

    /**
     * One instance serves every ApngDrawable: c() routes onAnimationDidFinish by the id from h(),
     * not by a captured view.
     */
    private val animationCallback = object : AbstractApngCallback() {
        override fun c(drawable: Drawable?) {
            Log.d("ApngManager", "Animation end");
            if (drawable != null) {
                val anDrawable = drawable as? ApngDrawable
                Log.d("ApngManager", "onAnimationEnd - imageViewID: " + anDrawable?.h())
                if (anDrawable != null) {
                    this@ApngManager.animationDidFinish(anDrawable.h())
                }
            }
        }

        override fun d(drawable: Drawable?) {
            Log.d("ApngManager", "Animation start")
        }

        // Calls i() and discards its result.
        override fun a(drawable: ApngDrawable, i: Int) {
            drawable.i()
        }
    }

    private fun playApng(source: String,
                         reactContext: ThemedReactContext,
                         imageView: ImageView,
                         manager: AssetManager,
                         loop: Boolean = true,
                         width: Int? = null,
                         height:Int? = null) {
        Log.w("ApngManager", "playApng call - source:" + source);
        var drawable: Drawable?

        val idx = source.indexOf("file://")
        if (idx != -1) {
            // Local file: strip the URI scheme and any app data prefix to get the path
            var _source = source.replace("file:///", "")
            _source = _source.replace("/data/user/0", "")
            val isAPNG = ApngDrawable.e.h(_source)
            // Files that fail this check are decoded as plain drawables, so they never receive
            // t(), the callback or startAnimation.
            if (!isAPNG) {
                Log.d("ApngManager", "image load from file - source:" + source + ", imageView.id:" + imageView.id)
                Log.d("ApngManager", "not apng " + source + " -  no more Loop-play!");
                drawable = Drawable.createFromPath(_source)
                imageView.setImageDrawable(drawable);
            } else {
                Log.d("ApngManager", "image load from file - source:" + source + ", imageView.id:" + imageView.id);

                drawable = ApngDrawable.e.e(_source, width, height)
                // Follows the same rule as autoLoopDidChange: MAX_LOOP_COUNT when looping,
                // otherwise 1.
                if (loop) {
                    drawable.t(MAX_LOOP_COUNT);
                } else {
                    drawable.t(1);
                }

                // Before the drawable is attached and started, it receives the display metrics,
                // animationCallback through both o() and p(), and the view id through s().
                val m = reactContext.getResources().displayMetrics;
                drawable.v(m)
                drawable.o(animationCallback)
                drawable.p(animationCallback)
                drawable.s(imageView.id)
                imageView.setImageDrawable(drawable);
                this.startAnimation(imageView)
                Log.d("ApngManager", "size: " + drawable.d() + " byte");
            }

        } else {
            Log.d("ApngManager", "image load from asset - source:" + source + ", imageView.id:" + imageView.id);

            // The check consumes this stream and use closes it, so both branches below open the
            // asset again from the start.
            val inputStream = manager.open(source);
            val buffered = inputStream.buffered()
            val isApng = buffered.use { ApngDrawable.e.g(it) }
            if (!isApng) {
                Log.d("ApngManager", "not apng " + source + " -  no more Loop-play!");
                drawable = manager.open(source).use { Drawable.createFromStream(it, null) };
                imageView.setImageDrawable(drawable);
            } else {
                drawable = ApngDrawable.e.b(manager, source, width, height)

                if (loop) {
                    drawable.t(MAX_LOOP_COUNT);
                } else {
                    drawable.t(1);
                }

                val m = reactContext.getResources().displayMetrics;
                drawable.v(m)
                drawable.o(animationCallback)
                drawable.p(animationCallback)
                drawable.s(imageView.id)
                imageView.setImageDrawable(drawable);
                this.startAnimation(imageView)
                Log.d("ApngManager", "size: " + drawable.d() + " byte");
            }
        }

        // Reapplied after every load so scaling stays as createViewInstance set it.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER;
        imageView.setAdjustViewBounds(true);
    }

    /**
     * Calls r(0, frameIndex) on an ApngDrawable, then sends onAnimationDidFinish only when i() is
     * 1 and frameIndex is the last frame, g() - 1.
     */
    private fun seekToFrame(frameIndex: Int, imageView: ImageView) {
        Log.d("ApngManager", "seekToFrame : call - frameIndex: " + frameIndex);

        val apngDrawable = imageView.drawable as? ApngDrawable
        if (apngDrawable != null) {
            apngDrawable.r(0, frameIndex)
        }
        if (apngDrawable != null && apngDrawable.i() == 1 && frameIndex == apngDrawable.g() - 1) {
            Log.d("ApngManager", "seekToFrame : call - animationDidFinish");
            this.animationDidFinish(imageView)
            Log.d("ApngManager", "seekToFrame : done - animationDidFinish");
        }
    }

    /**
     * The as? cast yields null for non-APNG drawables and for an empty view, so the start call is
     * skipped for both.
     */
    private fun startAnimation(imageView: ImageView) {
        val aDrawable = imageView.drawable as? ApngDrawable
        aDrawable?.start()
        Log.d("ApngManager", "startAnimation - imageView.id:" + imageView.getId());
    }

    /**
     * Like startAnimation, this does nothing unless the view holds an ApngDrawable.
     */
    private fun stopAnimation(imageView: ImageView) {
        val aDrawable = imageView.drawable as? ApngDrawable
        aDrawable?.stop()
        Log.d("ApngManager", "stopAnimation - imageView.id:" + imageView.getId());
    }

    /**
     * true starts and false stops the current ApngDrawable. The flag is not stored, so playApng
     * still starts a newly loaded APNG regardless of it.
     */
    private fun toggleStartDidChange(imageView: ImageView, toggleStart: Boolean) {
        Log.d("ApngManager", "toggleStartDidChange : call - toggleStart: " + toggleStart + ", imageView.id: " + imageView.id);

        if (toggleStart) {
            startAnimation(imageView)
        } else {
            stopAnimation(imageView)
        }
    }

    companion object {
        /**
         * Must match the component name requested on the JavaScript side.
         */
        private val REACT_CLASS = "RNAPNGRenderer"
    }
}
