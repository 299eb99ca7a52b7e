/*
 * Shows a bottom-sheet debug panel that lists feature toggles from two sources, a local toggle
 * model and a network response, and lets the local ones be edited and saved. Each declared field
 * of a model is read by reflection and turned into a switch, text or spinner item, chosen by the
 * field's type. Each item builds its view from the current model and later reads the user's value
 * back from that view. onStart subscribes to both streams and rebuilds the matching container on
 * each distinct emission, and onStop drops the subscriptions.
 */
package com.vallelix.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.annotations.SerializedName
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.util.argument
import com.vallelix.util.plusAssign
import com.vallelix.util.unsafeLazy
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Field
import javax.inject.Inject
import nl.vallelix.suitsupply.R

class DebugFragment : BottomSheetDialogFragment() {

    @Inject
    lateinit var repositoryLocal: LocalFeatureToggleRepository

    @Inject
    lateinit var dbHandler: IDBHandler

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    private val disposables = CompositeDisposable()
    private var networkEid: String by argument()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Injection runs here, before onStart, so the lateinit repositories are set by the time
        // the subscriptions use them.
        AndroidSupportInjection.inject(this)
        return inflater.inflate(R.layout.fragment_debug_menu, container, false)
    }

    override fun onStart() {
        super.onStart()
        disposables += repositoryLocal.observe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { toggleModel -> generateToggleItems(toggleModel) to toggleModel }
            .subscribe { (items, model) ->
                addViews(model, items)
                // The listener is replaced on every emission, so Apply always pairs the latest
                // model with the items whose views were just added.
                requireView().findViewById<Button>(R.id.applyButtonLocal).setOnClickListener {
                    applyLocalChanges(model, items)
                }
            }
        // Network toggles fill a separate container, and no apply handler is attached for these
        // items.
        disposables += featureToggleRepository.observeNetworkToggles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { response -> generateToggleItems(response) to response }
            .subscribe { (items, model) ->
                addViews(model, items)
            }
    }

    override fun onStop() {
        // clear() disposes the current subscriptions but leaves the container usable, so the next
        // onStart can add new ones.
        disposables.clear()
        super.onStop()
    }

    /**
     * Item order follows getDeclaredFields, which reflection does not guarantee to be in any
     * particular order. A field of any other type makes error() throw IllegalStateException inside
     * map, which ends that stream.
     */
    private fun <T : Any> generateToggleItems(toggleModel: T): List<ToggleItem<*, *>> =
        toggleModel.javaClass.declaredFields
            .map { field ->
                field.isAccessible = true
                val fieldType = field.type
                when {
                    // Only the primitive boolean matches here. A non-null Kotlin Boolean property
                    // compiles to boolean and gets a switch, but a Boolean? compiles to
                    // java.lang.Boolean and falls through to error().
                    fieldType == Boolean::class.javaPrimitiveType -> SwitchItem(field)
                    fieldType == String::class.java -> TextItem(field)
                    fieldType.isEnum -> SpinnerItem(field)
                    else -> error("Unknown feature toggle found: ${field.name} ($fieldType)")
                }
            }

    /**
     * Renders a row in the toggle settings panel
     *
     * This row is composed of 2 components:
     *      - the left one is a TextView with the serialized name or the toggle name
     *      - the right one can either be a Spinner, EditText or any other View that may need to be changed
     */
    private fun createToggleLayout(field: Field, view: View): LinearLayout {
        val padding = resources.getDimension(R.dimen.view_intern_padding).toInt()
        return LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(requireContext()).apply {
                    // A width of 0 with weight 1 lets the label take all space left over after the
                    // control on the right.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = field.getAnnotation(SerializedName::class.java)?.value ?: field.name
                    setPadding(0, 0, padding, 0)
                    setTextColor(Color.BLACK)
                },
            )
            setPadding(padding, padding, padding, padding)
            addView(view)
        }
    }

    private fun addViews(model: LocalFeatureToggleModel, items: List<ToggleItem<*, *>>) {
        // Clearing first keeps rows from piling up when the stream emits again.
        requireView().findViewById<LinearLayout>(R.id.togglesLayout).removeAllViews()
        for (item in items) {
            // Items are regenerated for each emission, so every call here creates fresh views
            // rather than reattaching ones that already have a parent.
            val view = item.createView(model)
            requireView().findViewById<LinearLayout>(R.id.togglesLayout).addView(createToggleLayout(item.field, view))
        }
    }

    private fun addViews(model: FeaturesResponse, items: List<ToggleItem<*, *>>) {
        requireView().findViewById<LinearLayout>(R.id.networkTogglesLinearLayout).removeAllViews()
        for (item in items) {
            val view = item.createView(model)
            requireView().findViewById<LinearLayout>(R.id.networkTogglesLinearLayout).addView(createToggleLayout(item.field, view))
        }
    }

    private fun applyLocalChanges(model: LocalFeatureToggleModel, items: List<ToggleItem<*, *>>) {
        // newInstance() passes no arguments, so the first constructor that reflection returns must
        // take none, or the call throws.
        val newInstance = model.javaClass.constructors.first().newInstance()
        items.forEach { item ->
            newInstance.javaClass.getDeclaredField(item.field.name).also {
                // Access is forced so the value can be written even to private or final fields.
                it.isAccessible = true
            }.set(newInstance, item.getValue(model))
        }
        repositoryLocal.save(newInstance as LocalFeatureToggleModel)
    }

    companion object {
        const val TAG = "DebugFragment"

        @JvmStatic
        fun newInstance(
            networkEid: String,
        ): DebugFragment =
            DebugFragment().apply {
                this.networkEid = networkEid
            }
    }

    /**
     * T is the value type read back and V is the view type. createView must run before getValue,
     * because getValue reads the state of the view that createView filled.
     */
    private interface ToggleItem<T, V : View> {
        val field: Field
        fun createView(toggleModel: Any): V
        fun getValue(toggleModel: Any): T
    }

    private inner class SpinnerItem(override val field: Field) : ToggleItem<Any, Spinner> {

        /**
         * The spinner is created once per item, on first use, and needs an attached context.
         */
        private val view by unsafeLazy { Spinner(requireContext()) }

        override fun getValue(toggleModel: Any): Any =
            field[toggleModel].javaClass.enumConstants?.get(view.selectedItemPosition)!!

        override fun createView(toggleModel: Any): Spinner {
            view.apply {
                val enumConstants = field[toggleModel].javaClass.enumConstants!!
                adapter = ArrayAdapter<Any>(requireContext(), R.layout.spinner_1_row_item, R.id.textView, enumConstants)
                setSelection(
                    enumConstants.indexOfFirst {
                        // The current value is one of its own class's constants, so a match is
                        // found when the value is non-null.
                        it == field[toggleModel]
                    },
                )
            }
            return view
        }
    }

    private inner class TextItem(override val field: Field) : ToggleItem<String, EditText> {

        private val view by unsafeLazy { EditText(requireContext()) }

        override fun getValue(toggleModel: Any): String =
            view.text.toString()

        override fun createView(toggleModel: Any): EditText {
            view.apply {
                setTextColor(Color.BLACK)
                // A null field value is passed on as null, which a TextView shows as empty text.
                setText(field[toggleModel]?.toString())
            }
            return view
        }
    }

    private inner class SwitchItem(override val field: Field) : ToggleItem<Boolean, SwitchCompat> {

        private val view by unsafeLazy { SwitchCompat(requireContext()) }

        override fun getValue(toggleModel: Any): Boolean =
            view.isChecked

        override fun createView(toggleModel: Any): SwitchCompat {
            view.apply {
                setTrackResource(R.drawable.switch_dnd_track)
                // Switches for network toggles are shown read-only.
                if (toggleModel is FeaturesResponse) {
                    isEnabled = false
                }
                // Field.get boxes the primitive boolean, so this cast holds for every field routed
                // to SwitchItem.
                isChecked = field[toggleModel] as Boolean
            }
            return view
        }
    }
}
