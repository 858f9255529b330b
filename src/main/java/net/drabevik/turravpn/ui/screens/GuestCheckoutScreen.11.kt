package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
import net.drabevik.turravpn.core.cabinet.GuestPlanPhase
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.state.CheckoutAlert
import net.drabevik.turravpn.state.GuestCheckoutRepository

// Small state readers, a state writer, and the content wrappers that re-invoke the screen's composables.
private fun readDoneFlag(state: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes the calling scope, so a later write through
    // writeDoneFlag recomposes it.
    return state.value
}

private fun writeDoneFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Activates the purchase in the app and marks the done step as activated once it completes.
private fun onActivateInApp(repository: GuestCheckoutRepository, state: MutableState<Boolean>) {
    // The callback only ever writes true, so the done flag is set once the repository invokes it
    // and stays false if it never calls back.
    repository.activateInApp { writeDoneFlag(state, true) }
}

private fun readStep(state: State<GuestCheckoutStep>): GuestCheckoutStep {
    return state.value
}

private fun readPhase(state: State<GuestPlanPhase>): GuestPlanPhase {
    return state.value
}

private fun readBooleanState(state: State<Boolean>): Boolean {
    return state.value
}

private fun readAlert(state: State<CheckoutAlert>): CheckoutAlert {
    return state.value
}

/**
 * Behaves exactly like readBooleanState.
 */
private fun readBooleanStateSecond(state: State<Boolean>): Boolean {
    return state.value
}

private fun readString(state: State<String>): String {
    return state.value
}

private fun readTariffs(state: State<List<CabinetTariff>>): List<CabinetTariff> {
    return state.value
}

private fun readPlanTariffs(state: State<List<CabinetTariff>>): List<CabinetTariff> {
    return state.value
}

private fun readNullableInt(state: State<Int?>): Int? {
    return state.value
}

private fun readInt(state: State<Int>): Int {
    return state.value
}

private fun readNullableIntSecond(state: State<Int?>): Int? {
    return state.value
}

private fun readStringState(state: State<String>): String {
    return state.value
}

private fun readStringStateSecond(state: State<String>): String {
    return state.value
}

@Composable
private fun alertBannerContent(alert: CheckoutAlert) {
    AlertBanner(alert)
}

@Composable
private fun checkoutHeaderContent(title: String, onBack: () -> Unit, subtitle: String, onClose: () -> Unit) {
    // Both strings and both lambdas are positional, so CheckoutHeader's parameter order must match
    // exactly or title and subtitle, or back and close, swap silently.
    CheckoutHeader(title, onBack, subtitle, onClose)
}

@Composable
private fun deviceChoiceRowContent(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    DeviceChoiceRow(title, subtitle, selected, onClick)
}

@Composable
private fun devicesStepperContent(value: Int, min: Int, max: Int, label: String, onChange: (Int) -> Unit) {
    DevicesStepper(value, min, max, label, onChange)
}

@Composable
private fun doneStepContent(repository: GuestCheckoutRepository, loading: Boolean, onFinish: () -> Unit) {
    DoneStep(repository, loading, onFinish)
}

@Composable
private fun guestCheckoutScreenContent(repository: GuestCheckoutRepository, onClose: () -> Unit, onFinished: () -> Unit, embedded: Boolean) {
    GuestCheckoutScreen(repository, onClose, onFinished, embedded)
}

@Composable
private fun orderSummaryBarContent(title: String, details: String, price: String) {
    // All three values are String and positional, so their order must match OrderSummaryBar.
    OrderSummaryBar(title, details, price)
}

@Composable
private fun paymentChoiceCardContent(choice: GuestCheckoutRepository.PaymentChoice, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    PaymentChoiceCard(choice, selected, enabled, onClick)
}

@Composable
private fun paymentStepContent(repository: GuestCheckoutRepository, loading: Boolean, busy: Boolean) {
    PaymentStep(repository, loading, busy)
}

@Composable
private fun periodCardContent(title: String, price: String, subtitle: String, discount: Int?, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Arguments go by position, and title, price and subtitle are all String, so a change in
    // PeriodCard's parameter order would still compile but show the texts in the wrong places.
    PeriodCard(title, price, subtitle, discount, selected, enabled, modifier, onClick)
}

@Composable
private fun periodChoiceRowContent(period: TariffPeriod, selected: Boolean, onClick: () -> Unit) {
    PeriodChoiceRow(period, selected, onClick)
}

@Composable
private fun planStepContent(repository: GuestCheckoutRepository, loading: Boolean, phase: GuestPlanPhase) {
    PlanStep(repository, loading, phase)
}

@Composable
private fun planStepAltContent(repository: GuestCheckoutRepository, loading: Boolean, phase: GuestPlanPhase) {
    // Makes the same PlanStep call as planStepContent with identical arguments.
    PlanStep(repository, loading, phase)
}

@Composable
private fun radioDotContent(selected: Boolean) {
    RadioDot(selected)
}

@Composable
private fun stepIndicatorContent(step: GuestCheckoutStep) {
    StepIndicator(step)
}

@Composable
private fun stepperButtonContent(label: String, enabled: Boolean, onClick: () -> Unit) {
    StepperButton(label, enabled, onClick)
}

@Composable
private fun waitingBlockContent(title: String, message: String, onOpenLink: (String) -> Unit, onCancel: () -> Unit) {
    // The two strings are positional, so title and message swap silently if WaitingBlock's order
    // changes.
    WaitingBlock(title, message, onOpenLink, onCancel)
}
