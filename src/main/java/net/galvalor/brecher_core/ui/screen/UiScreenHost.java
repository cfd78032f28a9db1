/*
 * Hosts one declarative screen: it builds the base tree from the spec's builder, wraps it in
 * window chrome and optional scrolling, reconciles per-key widget state, and lays the result out
 * inside a viewport. Modals stack on top as extra layers, each with its own decorated tree, bounds
 * and layout, but all layers share one states map that is reconciled over a stack of base plus
 * modal trees. Controller and model changes only mark the host invalid; flushPendingChanges later
 * rebuilds, reconciles and relayouts, while scrolling, resizing and theme changes only relayout.
 * Lifecycle hooks run in a fixed order: onOpen before the first build, and on close each modal's
 * onClose from the top down, then onClose and onDispose, with hook failures gathered into one
 * throwable.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.UiSpacing;
import net.galvalor.brecher_core.ui.UiTreeValidator;
import net.galvalor.brecher_core.ui.layout.DeterministicTextMetrics;
import net.galvalor.brecher_core.ui.layout.UiLayoutEngine;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiMeasureContext;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.layout.UiScrollPosition;
import net.galvalor.brecher_core.ui.layout.UiTextMetrics;
import net.galvalor.brecher_core.ui.state.UiReconciler;
import net.galvalor.brecher_core.ui.state.UiReconciliation;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiTheme;

/**
 * Closing is idempotent, and after close every method that calls ensureOpen throws
 * IllegalStateException; the plain getters and handleEscape still answer.
 */
public final class UiScreenHost implements AutoCloseable
{
    /**
     * Fixed keys for the base window's scroll wrapper and close button; modal layers use keys
     * built from modalSequence, so the two never collide.
     */
    private static final UiKey WINDOW_SCROLL_KEY = UiKey.of( "brecher:window_scroll" );
    private static final UiKey WINDOW_CLOSE_KEY = UiKey.of( "brecher:window_close" );

    private final UiScreenSpec spec;
    private final UiLayoutEngine layoutEngine;
    private final UiReconciler reconciler;
    private final UiTextMetrics textMetrics;
    private final LongSupplier clock;
    private final UiNarrationSink narrationSink;
    /**
     * Controller and Announcements are inner classes that read and write this host's fields
     * directly, so anything they change is seen at the next flush or relayout.
     */
    private final Controller controller = new Controller();
    private final Announcements announcements = new Announcements();
    /**
     * Detaches the model listener, or does nothing when the spec has no model handle; close runs
     * it before any hook.
     */
    private final Runnable detachModel;
    /**
     * Ordered bottom to top, so the last entry is the active modal for escape, pause and
     * dismissal, and close walks it in reverse.
     */
    private final List<ModalEntry> modals = new ArrayList<>();
    /**
     * sourceTree is the raw builder output; tree is its decorated form, and tree is what gets
     * reconciled and laid out.
     */
    private UiNode sourceTree;
    private UiNode tree;
    private UiTheme theme;
    /**
     * Stays EMPTY until the first resize, so the layout built in the constructor is computed
     * against an empty viewport.
     */
    private UiRect safeViewport = UiRect.EMPTY;
    private UiRect windowBounds = UiRect.EMPTY;
    private UiLayoutResult layout;
    /**
     * Replaced by a new map after every reconciliation, so callers should hold keys, not the map;
     * states() hands out a copy.
     */
    private Map<UiKey, UiWidgetState> states = new LinkedHashMap<>();
    private long treeRevision;
    private long layoutRevision;
    /**
     * Only ever grows, so a modal opened after another was dismissed still gets a fresh scroll key
     * and starts without old state.
     */
    private long modalSequence;
    private boolean invalidated;
    private boolean suspended;
    private boolean closed;
    /**
     * Only records the request; the host never closes itself, and the owner must check this flag
     * and call close.
     */
    private boolean closeRequested;
    /**
     * The strictest mode asked for since the last flush; it drops back to PRESERVE_ALL once a
     * flush consumes it.
     */
    private PendingReconciliation pendingReconciliation = PendingReconciliation.PRESERVE_ALL;

    public UiScreenHost( final UiScreenSpec spec )
    {
        // Uses the default layout engine, reconciler and deterministic text metrics.
        this( spec, new UiLayoutEngine(), new UiReconciler(), DeterministicTextMetrics.INSTANCE );
    }

    public UiScreenHost(
        final UiScreenSpec spec,
        final UiLayoutEngine engine,
        final UiReconciler reconciler,
        final UiTextMetrics metrics
    )
    {
        // Announcement deadlines are measured with System.nanoTime, and narration is discarded.
        this( spec, engine, reconciler, metrics, System::nanoTime, UiNarrationSink.silent() );
    }

    public UiScreenHost(
        final UiScreenSpec spec,
        final UiLayoutEngine engine,
        final UiReconciler reconciler,
        final UiTextMetrics metrics,
        final LongSupplier clock,
        final UiNarrationSink narrationSink
    )
    {
        this.spec = Objects.requireNonNull( spec, "spec" );
        this.layoutEngine = Objects.requireNonNull( engine, "layoutEngine" );
        this.reconciler = Objects.requireNonNull( reconciler, "reconciler" );
        this.textMetrics = Objects.requireNonNull( metrics, "textMetrics" );
        this.clock = Objects.requireNonNull( clock, "clock" );
        this.narrationSink = Objects.requireNonNull( narrationSink, "narrationSink" );
        this.theme = spec.theme();
        // Model changes call invalidate with PRESERVE_INPUT_DRAFTS, so a model refresh never
        // downgrades a stricter pending mode but keeps typed drafts when nothing stricter is
        // pending.
        this.detachModel = spec.modelHandle().<Runnable>map( handle -> {
            final UiModelHandle<?>.Attachment attachment =
                handle.attach( () -> invalidate( PendingReconciliation.PRESERVE_INPUT_DRAFTS ) );
            return attachment::detach;
        } ).orElse( () -> {} );
        // onOpen runs before the first build, so whatever it prepares is visible to the builder;
        // the first reconcile uses SYNCHRONIZE because no state exists yet.
        try
        {
            spec.onOpen().run();
            rebuildBase( PendingReconciliation.SYNCHRONIZE );
            relayout();
        }
        catch ( final RuntimeException | Error failure )
        {
            // On a failed open the host is marked closed and detached first, then onClose and
            // onDispose still run; their failures are attached as suppressed to the original,
            // which is rethrown.
            closed = true;
            detachModel.run();
            try
            {
                spec.onClose().run();
            }
            catch ( final RuntimeException | Error thrown )
            {
                failure.addSuppressed( thrown );
            }
            try
            {
                spec.onDispose().run();
            }
            catch ( final RuntimeException | Error thrown )
            {
                failure.addSuppressed( thrown );
            }
            throw failure;
        }
    }

    public UiController controller()
    {
        return controller;
    }

    /**
     * Announcements expire even while suspended, but onTick is skipped and false is returned.
     */
    public boolean tick()
    {
        ensureOpen();
        announcements.expire();
        if ( suspended )
            return false;
        spec.onTick().accept( controller );
        return true;
    }

    public boolean flushPendingChanges()
    {
        return flushPendingChanges( () -> {} );
    }

    /**
     * Nothing runs, beforeReconcile included, unless something invalidated the host. Returns true
     * only when a rebuild happened.
     */
    public boolean flushPendingChanges( final Runnable beforeReconcile )
    {
        ensureOpen();
        Objects.requireNonNull( beforeReconcile, "beforeReconcile" );
        announcements.expire();
        if ( !invalidated )
            return false;
        beforeReconcile.run();
        // The pending mode is read and reset before rebuilding, so an invalidate fired during the
        // rebuild sets the flag again and waits for the next flush instead of being lost.
        final PendingReconciliation reconciliation = pendingReconciliation;
        invalidated = false;
        pendingReconciliation = PendingReconciliation.PRESERVE_ALL;
        // This first reconcile stacks the new base tree with the old modal trees; the reconcile
        // after the loop repeats it with the rebuilt modal trees in the same mode.
        rebuildBase( reconciliation );
        for ( final ModalEntry modal : modals )
        {
            // Modal trees are rebuilt with the scroll key they were opened with, so their scroll
            // and child state carries over through reconciliation.
            modal.tree = decorate(
                build( modal.spec.treeBuilder() ),
                modal.spec.window(),
                modal.scrollKey,
                modal.spec.title(),
                modal.scrollKey.child( "close" ),
                controller::dismissModal
            );
        }
        reconcileAll( reconciliation );
        relayout();
        return true;
    }

    /**
     * Only a real change triggers relayout; the tree is not rebuilt.
     */
    public void resize( final UiRect viewport )
    {
        ensureOpen();
        final UiRect value = Objects.requireNonNull( viewport, "viewport" );
        // Relies on UiRect equality, so resizing to the same rectangle bumps no layout revision.
        if ( !safeViewport.equals( value ) )
        {
            safeViewport = value;
            relayout();
        }
    }

    /**
     * Unknown keys throw IllegalArgumentException through requiredState. After relayout,
     * synchronizeScrollStates overwrites the stored offset with the position the layout engine
     * reports for that node.
     */
    public void scroll( final UiKey key, final double offset )
    {
        requiredState( key ).scrollOffset( offset );
        relayout();
    }

    /**
     * Both axes are set before a single relayout, so only one layout pass runs.
     */
    public void scroll( final UiKey key, final double horizontal, final double vertical )
    {
        final UiWidgetState state = requiredState( key );
        state.horizontalScrollOffset( horizontal );
        state.scrollOffset( vertical );
        relayout();
    }

    /**
     * Scrolls every scrollable ancestor just far enough to reveal the keyed node, searching the
     * base tree first and then modals bottom up. Returns false if the key is in no layer,
     * otherwise whether any offset changed.
     */
    public boolean ensureVisible( final UiKey key )
    {
        ensureOpen();
        Objects.requireNonNull( key, "key" );
        LayerTarget target = findLayerTarget( key );
        if ( target == null )
            return false;
        boolean changed = false;
        // Virtual containers may not have laid out the target yet, so their offset is moved onto
        // its estimated row first, then laid out again to get real bounds.
        changed |= materializeVirtualTarget( target, key );
        if ( changed )
        {
            relayout();
            target = findLayerTarget( key );
            if ( target == null )
                return true;
        }
        // Starts at the target's parent and walks outward, so inner scroll areas are settled
        // before outer ones measure the target's moved position.
        for ( int index = target.path.size() - 2; index >= 0; index-- )
        {
            final UiNode ancestor = target.path.get( index );
            if ( !isScrollable( ancestor ) )
                continue;
            final UiLayoutResult active = target.layout();
            final UiNode wanted = target.path.getLast();
            // Nodes absent from the layout, for example hidden ones, have no bounds to compare and
            // are skipped.
            if ( !active.allBounds().containsKey( wanted ) || !active.allBounds().containsKey( ancestor ) )
                continue;
            final UiRect bounds = active.contentBounds( ancestor );
            final UiRect child = active.bounds( wanted );
            final UiWidgetState state = requiredState( ancestor.requiredKey() );
            double x = state.horizontalScrollOffset();
            double y = state.scrollOffset();
            // Example: content bounds y 100 to 200, child y 220 to 240, offset 0, so y becomes 0 +
            // 240 - 200 = 40. A child at y 80 with offset 50 gives max(0, 50 - 20) = 30 instead.
            if ( child.x() < bounds.x() )
                x = Math.max( 0D, x - ( bounds.x() - child.x() ) );
            else if ( child.right() > bounds.right() )
                x += child.right() - bounds.right();
            if ( child.y() < bounds.y() )
                y = Math.max( 0D, y - ( bounds.y() - child.y() ) );
            else if ( child.bottom() > bounds.bottom() )
                y += child.bottom() - bounds.bottom();
            if ( x != state.horizontalScrollOffset() || y != state.scrollOffset() )
            {
                state.horizontalScrollOffset( x );
                state.scrollOffset( y );
                changed = true;
                // Relayout after each change because moving an inner area shifts the target's
                // bounds inside outer areas; the target is then looked up again in the fresh
                // layout.
                relayout();
                target = findLayerTarget( key );
                if ( target == null )
                    return changed;
            }
        }
        return changed;
    }

    /**
     * While any modal is open, escape is always consumed, but only a modal with the ESCAPE dismiss
     * policy is removed. With no modal, the base window merely flags a close request.
     */
    public boolean handleEscape()
    {
        if ( !modals.isEmpty() )
        {
            if ( modals.getLast().spec.dismissPolicy() == ModalDismissPolicy.ESCAPE )
                dismissTopModal();
            return true;
        }
        if ( spec.window().escapeCloses() )
        {
            closeRequested = true;
            return true;
        }
        return false;
    }

    public Optional<UiWidgetState> state( final UiKey key )
    {
        // A null key throws NullPointerException; an unknown or stateless key gives an empty
        // Optional.
        return Optional.ofNullable( states.get( Objects.requireNonNull( key, "key" ) ) );
    }

    public UiWidgetState requiredState( final UiKey key )
    {
        return state( key ).orElseThrow( () -> new IllegalArgumentException(
            "No stateful node with key '" + key + "'" ) );
    }

    public UiNode tree()
    {
        return tree;
    }

    public UiNode sourceTree()
    {
        return sourceTree;
    }

    public UiTheme theme()
    {
        return theme;
    }

    public UiRect viewport()
    {
        return safeViewport;
    }

    public UiRect windowBounds()
    {
        return windowBounds;
    }

    public UiLayoutResult layout()
    {
        return layout;
    }

    public Map<UiKey, UiWidgetState> states()
    {
        // An immutable snapshot, so later reconciliations do not show through it.
        return Map.copyOf( states );
    }

    public long treeRevision()
    {
        return treeRevision;
    }

    public long layoutRevision()
    {
        return layoutRevision;
    }

    public boolean closeRequested()
    {
        return closeRequested;
    }

    public UiScreenSpec spec()
    {
        return spec;
    }

    public boolean suspended()
    {
        return suspended;
    }

    public boolean closed()
    {
        return closed;
    }

    /**
     * The topmost layer decides, so a modal can pause or unpause independently of the base window.
     */
    public boolean pauseScreen()
    {
        return modals.isEmpty()
            ? spec.window().pauseScreen()
            : modals.getLast().spec.window().pauseScreen();
    }

    public int modalDepth()
    {
        return modals.size();
    }

    public List<UiModalLayer> modalLayers()
    {
        // Bounds and layout are those of the latest relayout; a modal's layout field is filled by
        // the relayout in openModal.
        return modals.stream()
            .map( m -> new UiModalLayer(
                m.spec,
                m.tree,
                m.bounds,
                m.layout
            ) )
            .toList();
    }

    /**
     * The flag is set before onSuspend and rolled back if the hook throws, so a failed suspend
     * leaves the host running.
     */
    public void suspend()
    {
        ensureOpen();
        if ( suspended )
            throw new IllegalStateException( "Screen host is already suspended" );
        suspended = true;
        try
        {
            spec.onSuspend().run();
        }
        catch ( final RuntimeException | Error failure )
        {
            suspended = false;
            throw failure;
        }
    }

    /**
     * The flag is cleared before onResume and stays cleared even if the hook throws.
     */
    public void resume()
    {
        ensureOpen();
        if ( !suspended )
            throw new IllegalStateException( "Screen host is not suspended" );
        suspended = false;
        spec.onResume().run();
    }

    @Override
    public void close()
    {
        // closed is set first, so a close re-entered from a hook returns at once, and ensureOpen
        // rejects hooks that call back into the controller.
        if ( closed )
            return;
        closed = true;
        suspended = false;
        detachModel.run();
        Throwable failure = null;
        // Modals close from the top down; only their onClose runs here, and one failure does not
        // stop the remaining hooks.
        for ( int i = modals.size() - 1; i >= 0; i-- )
        {
            try
            {
                modals.get( i ).spec.onClose().run();
            }
            catch ( final RuntimeException | Error thrown )
            {
                failure = merge( failure, thrown );
            }
        }
        modals.clear();
        try
        {
            spec.onClose().run();
        }
        catch ( final RuntimeException | Error thrown )
        {
            failure = merge( failure, thrown );
        }
        try
        {
            spec.onDispose().run();
        }
        catch ( final RuntimeException | Error thrown )
        {
            failure = merge( failure, thrown );
        }
        // The first failure is thrown, with later ones suppressed on it; nothing is thrown when
        // every hook succeeded.
        rethrow( failure );
    }

    /**
     * Each rebuild bumps treeRevision, even when the builder returns an equal tree.
     */
    private void rebuildBase( final PendingReconciliation reconciliation )
    {
        sourceTree = build( spec.treeBuilder() );
        tree = decorate(
            sourceTree,
            spec.window(),
            WINDOW_SCROLL_KEY,
            spec.title(),
            WINDOW_CLOSE_KEY,
            controller::close
        );
        treeRevision++;
        reconcileAll( reconciliation );
    }

    private UiNode build( final UiTreeBuilder builder )
    {
        // The builder gets the controller, so it can read announcements or open modals while
        // building; a null result throws IllegalStateException.
        final UiNode result = builder.build( controller );
        if ( result == null )
            throw new IllegalStateException( "UI tree builder returned null" );
        return result;
    }

    /**
     * Wraps content in an AUTO_SCROLL scroll node when asked, then, unless chrome is NONE, stacks
     * a title row above it in a column. Example: TITLE_CLOSE gives a row of the growing heading
     * and a square X button of denseControlHeight, padded and gapped by SM.
     */
    private UiNode decorate(
        final UiNode value,
        final UiWindowSpec window,
        final UiKey scrollKey,
        final Component title,
        final UiKey closeKey,
        final Runnable close
    )
    {
        UiNode body = window.overflow() == UiOverflow.AUTO_SCROLL
            ? Ui.scroll(
                scrollKey,
                false,
                true,
                window.scrollbarPolicy(),
                value
            )
            : value;
        if ( window.chrome() == UiWindowChrome.NONE )
            return body;
        final UiNode heading = Ui.heading( title ).withModifier( UiModifier.builder()
            .size( UiSizeConstraints.grow( 1F ) )
            .textScale( window.titleScale() )
            .build() );
        // The theme is read at decoration time; setTheme only relayouts, so this size follows a
        // new theme at the next rebuild.
        final int closeSize = theme.metrics().denseControlHeight();
        UiNode header = window.chrome() == UiWindowChrome.TITLE_CLOSE
            ? Ui.row(
                heading,
                Ui.button(
                    closeKey,
                    Component.literal( "X" ),
                    close
                ).withModifier( UiModifier.builder()
                    .narration( Component.translatable( "gui.close" ) )
                    .size( UiSizeConstraints.fixed( closeSize, closeSize ) )
                    .textPadding( 0 )
                    .textOffsetY( 0.5D )
                    .build() )
            )
            : Ui.row( heading );
        header = header.withModifier( UiModifier.builder()
            .padding( UiSpacing.SM )
            .gap( UiSpacing.SM )
            .build() );
        // The body is set to grow so it fills the column below the header, keeping its own other
        // modifiers.
        body = body.withModifier( body
            .modifier()
            .toBuilder()
            .size( UiSizeConstraints.grow( 1F ) )
            .build() );
        return Ui.column( header, body );
    }

    /**
     * Every layer is reconciled as one stacked tree so keys across the base and modals share a
     * single states map. PRESERVE_ALL goes to reconcileStructure, PRESERVE_INPUT_DRAFTS to
     * reconcileModelRefresh and SYNCHRONIZE to reconcile.
     */
    private void reconcileAll( final PendingReconciliation reconciliation )
    {
        UiNode combined = tree;
        if ( !modals.isEmpty() )
        {
            final List<UiNode> layers = new ArrayList<>();
            layers.add( tree );
            modals.forEach( m -> layers.add( m.tree ) );
            combined = Ui.stack( layers.toArray( UiNode[]::new ) );
        }
        final UiReconciliation reconciled = switch ( reconciliation )
        {
            case PRESERVE_ALL ->
                reconciler.reconcileStructure( combined, states );
            case PRESERVE_INPUT_DRAFTS ->
                reconciler.reconcileModelRefresh( combined, states );
            case SYNCHRONIZE ->
                reconciler.reconcile( combined, states );
        };
        states = new LinkedHashMap<>( reconciled.states() );
    }

    /**
     * Same stacking as reconcileAll but always structural, used when a layer is pushed or popped
     * without rebuilding.
     */
    private void reconcileStack()
    {
        UiNode combined = tree;
        if ( !modals.isEmpty() )
        {
            final List<UiNode> layers = new ArrayList<>();
            layers.add( tree );
            modals.forEach( m -> layers.add( m.tree ) );
            combined = Ui.stack( layers.toArray( UiNode[]::new ) );
        }
        final UiReconciliation result = reconciler.reconcileStructure( combined, states );
        states = new LinkedHashMap<>( result.states() );
    }

    /**
     * The base window and each modal are sized against the same safe viewport independently. All
     * layers read scroll positions from the shared states, and keys without state scroll from
     * ZERO.
     */
    private void relayout()
    {
        windowBounds = windowRect( spec.window(), tree, safeViewport );
        final Function<UiKey, UiScrollPosition> offsets = key -> {
            final UiWidgetState state = states.get( key );
            return state == null
                ? UiScrollPosition.ZERO
                : new UiScrollPosition(
                    state.horizontalScrollOffset(),
                    state.scrollOffset()
                );
        };
        layout = layoutEngine.layout( tree, windowBounds, theme, textMetrics, offsets );
        // Written back right after layout so stored offsets match the position the layout engine
        // settled on.
        synchronizeScrollStates( tree, layout );
        for ( final ModalEntry modal : modals )
        {
            modal.bounds = windowRect( modal.spec.window(), modal.tree, safeViewport );
            modal.layout = layoutEngine.layout( modal.tree, modal.bounds, theme, textMetrics, offsets );
            synchronizeScrollStates( modal.tree, modal.layout );
        }
        // Incremented once per pass, however many layers were laid out.
        layoutRevision++;
    }

    /**
     * Walks the whole tree, but only scrollable nodes that were laid out and have state are
     * updated.
     */
    private void synchronizeScrollStates( final UiNode node, final UiLayoutResult active )
    {
        if ( active.allBounds().containsKey( node ) && isScrollable( node ) )
        {
            final UiWidgetState state = states.get( node.requiredKey() );
            if ( state != null )
            {
                final UiScrollPosition position = active.scrollPosition( node );
                state.horizontalScrollOffset( position.x() );
                state.scrollOffset( position.y() );
            }
        }
        for ( final UiNode child : node.children() )
            synchronizeScrollStates( child, active );
    }

    /**
     * Sizes and places a window within the viewport minus its anchor margins; FULLSCREEN takes
     * that whole area.
     */
    private UiRect windowRect( final UiWindowSpec window, final UiNode content, final UiRect available )
    {
        final UiRect area = available.inset( window.anchorMargins() );
        if ( window.presentation() == UiWindowPresentation.FULLSCREEN )
            return area;
        // Example: area height 240, maximumHeight 300 and fraction 0.8 give min(240, 300) = 240,
        // then min(240, floor(192.0)) = 192.
        int heightLimit = Math.min( area.height(), window.maximumHeight().orElse( area.height() ) );
        heightLimit = Math.min( heightLimit, (int) Math.floor( area.height() * window.maximumHeightFraction() ) );
        // An explicit maximum width wins; CONTENT and FLUID otherwise allow the full area, and
        // other sizes cap at their own maximum width.
        final int widthLimit = window.maximumWidth().isPresent()
            ? Math.min( area.width(), window.maximumWidth().getAsInt() )
            : window.size() == UiWindowSize.CONTENT || window.size() == UiWindowSize.FLUID
                ? area.width()
                : Math.min( area.width(), window.size().maximumWidth() );
        final UiMeasuredSize measured = layoutEngine.measure(
            content,
            new UiMeasureContext(
                widthLimit,
                heightLimit,
                theme,
                textMetrics
            )
        );
        // FLUID windows take the whole width limit; other sizes shrink to the measured content
        // width.
        final int naturalWidth = window.size() == UiWindowSize.FLUID
            ? widthLimit
            : Math.min( widthLimit, measured.width() );
        // A preferred width overrides only CENTERED and DIALOG windows, and is still capped by the
        // width limit.
        final int width = ( window.presentation() == UiWindowPresentation.CENTERED
            || window.presentation() == UiWindowPresentation.DIALOG )
            && window.preferredWidth().isPresent()
                ? Math.min( widthLimit, window.preferredWidth().getAsInt() )
                : naturalWidth;
        final int height = Math.min( heightLimit, measured.height() );
        // Only ANCHORED windows use their configured anchor; every other non-fullscreen
        // presentation is centered.
        final UiWindowAnchor anchor = window.presentation() == UiWindowPresentation.ANCHORED
            ? window.anchor()
            : UiWindowAnchor.CENTER;
        return new UiRect(
            anchor.x( area.x(), area.width(), width ),
            anchor.y( area.y(), area.height(), height ),
            width,
            height
        );
    }

    /**
     * Records which key has focus in the current top layer, builds and decorates the modal, checks
     * the whole new stack, then clears interaction flags and pushes the entry.
     */
    private void openModal( final UiModalSpec modal )
    {
        final UiNode activeTree = modals.isEmpty() ? tree : modals.getLast().tree;
        // Takes the first focused key in the order the validator lists keys; null when nothing in
        // that layer is focused.
        final UiKey focused = UiTreeValidator.validate( activeTree )
            .keySet()
            .stream()
            .map( states::get )
            .filter( Objects::nonNull )
            .filter( UiWidgetState::focused )
            .map( UiWidgetState::key )
            .findFirst()
            .orElse( null );
        final UiNode built = build( modal.treeBuilder() );
        // The sequence is only committed after the builder and validator succeed, so a failed open
        // leaves no entry, keeps focus, and does not use up the number.
        final long nextSequence = modalSequence + 1L;
        final UiKey scroll = UiKey.of( "brecher:modal_scroll:" + nextSequence );
        final UiNode decorated = decorate(
            built,
            modal.window(),
            scroll,
            modal.title(),
            scroll.child( "close" ),
            controller::dismissModal
        );
        final List<UiNode> layers = new ArrayList<>();
        layers.add( tree );
        modals.forEach( entry -> layers.add( entry.tree ) );
        layers.add( decorated );
        UiTreeValidator.validate( Ui.stack( layers.toArray( UiNode[]::new ) ) );
        // Focus, open dropdowns and input capture are cleared in every layer so the layer below
        // stops reacting while the modal is up.
        states.values().forEach( state -> {
            state.focused( false );
            state.dropdownOpen( false );
            state.capturing( false );
        } );
        modalSequence = nextSequence;
        modals.add( new ModalEntry(
            modal,
            decorated,
            scroll,
            focused
        ) );
        reconcileStack();
        relayout();
    }

    /**
     * The entry is removed before its onClose runs, so the modal is gone even if the hook throws.
     * Reconcile, focus restore and relayout still run, and their failures are collected and thrown
     * together at the end.
     */
    private boolean dismissTopModal()
    {
        if ( modals.isEmpty() )
            return false;
        final ModalEntry removed = modals.removeLast();
        Throwable failure = null;
        try
        {
            removed.spec.onClose().run();
        }
        catch ( final RuntimeException | Error thrown )
        {
            failure = merge( failure, thrown );
        }
        try
        {
            reconcileStack();
        }
        catch ( final RuntimeException | Error thrown )
        {
            failure = merge( failure, thrown );
        }
        states.values().forEach( state -> state.focused( false ) );
        // Focus returns to the key saved at open only if that key still has state after
        // reconciliation.
        if ( removed.restoreFocus != null && states.containsKey( removed.restoreFocus ) )
            states.get( removed.restoreFocus ).focused( true );
        try
        {
            relayout();
        }
        catch ( final RuntimeException | Error thrown )
        {
            failure = merge( failure, thrown );
        }
        rethrow( failure );
        return true;
    }

    private void ensureOpen()
    {
        if ( closed )
            throw new IllegalStateException( "Screen host is closed" );
    }

    /**
     * Throws once closed, which also covers model callbacks that arrive after close.
     */
    private void invalidate( final PendingReconciliation reconciliation )
    {
        ensureOpen();
        invalidated = true;
        // Later constants reconcile more strictly; keep the strictest pending one.
        if ( reconciliation.ordinal() > pendingReconciliation.ordinal() )
            pendingReconciliation = reconciliation;
    }

    /**
     * Keeps the first failure as primary and attaches later ones as suppressed.
     */
    private static Throwable merge( Throwable first, final Throwable next )
    {
        if ( first == null )
            return next;
        first.addSuppressed( next );
        return first;
    }

    /**
     * Null is a no-op; only RuntimeException and Error reach here, because only those are caught.
     */
    private static void rethrow( final Throwable failure )
    {
        if ( failure instanceof RuntimeException runtime )
            throw runtime;
        if ( failure instanceof Error error )
            throw error;
    }

    /**
     * Returns the root-to-node path of the first match, searching the base tree and then modals
     * bottom up, plus the layer that holds it.
     */
    private LayerTarget findLayerTarget( final UiKey key )
    {
        List<UiNode> path = new ArrayList<>();
        if ( findPath( tree, key, path ) )
            return new LayerTarget( path, null );
        for ( final ModalEntry modal : modals )
        {
            path = new ArrayList<>();
            if ( findPath( modal.tree, key, path ) )
                return new LayerTarget( path, modal );
        }
        return null;
    }

    /**
     * Depth-first, pre-order; the path is added on the way down and popped on a miss, so on
     * success it holds exactly the chain of ancestors.
     */
    private static boolean findPath( final UiNode node, final UiKey key, final List<UiNode> path )
    {
        path.add( node );
        if ( node.key().filter( key::equals ).isPresent() )
            return true;
        for ( final UiNode child : node.children() )
        {
            if ( findPath( child, key, path ) )
                return true;
        }
        path.removeLast();
        return false;
    }

    /**
     * For each virtual ancestor, finds the visible item holding the key and moves its vertical
     * offset onto that item's row. Returns true at the first change so the caller can relayout
     * before measuring again.
     */
    private boolean materializeVirtualTarget( final LayerTarget target, final UiKey key )
    {
        for ( final UiNode ancestor : target.path )
        {
            if ( ancestor.type() != UiNodeType.VIRTUAL_LIST
                && ancestor.type() != UiNodeType.VIRTUAL_GRID
                && ancestor.type() != UiNodeType.VIRTUAL_DATA_TABLE )
                continue;
            final List<UiNode> items = ancestor.children().stream()
                .filter( child -> child.modifier().visible() )
                .toList();
            int item = -1;
            for ( int i = 0; i < items.size(); i++ )
            {
                if ( items.get( i ).key().filter( key::equals ).isPresent()
                    || containsKey( items.get( i ), key ) )
                {
                    item = i;
                    break;
                }
            }
            if ( item < 0 )
                continue;
            final UiNodePayload.Virtualized data = ancestor.payload( UiNodePayload.Virtualized.class );
            final UiRect bounds = target.layout().contentBounds( ancestor );
            final List<Integer> offsets = target.layout().virtualRowOffsets( ancestor );
            final List<Integer> extents = target.layout().virtualRowExtents( ancestor );
            final double top;
            final double bottom;
            // Uses real row offsets when the layout produced them for this index; otherwise
            // estimates.
            if ( item < offsets.size() && item < extents.size() )
            {
                top = offsets.get( item );
                bottom = top + extents.get( item );
            }
            else
            {
                final int gap = effectiveVirtualGap( ancestor );
                // Example: auto columns with width 200, gap 4 and minimum cell 46 give (204) /
                // (50) = 4 columns; item 9 lands in row 2, and extent 20 gives pitch 24, top 48
                // and bottom 68.
                final int columns = data.kind() == UiNodePayload.VirtualKind.GRID
                    ? data.columns() == Integer.MAX_VALUE
                        ? Math.max( 1, ( bounds.width() + gap ) / ( data.minimumCellWidth() + gap ) )
                        : data.columns()
                    : 1;
                final int row = item / Math.max( 1, columns );
                final int pitch = data.estimatedExtent() + gap;
                top = ( double ) row * pitch;
                bottom = top + data.estimatedExtent();
            }
            final UiWidgetState state = requiredState( ancestor.requiredKey() );
            double next = state.scrollOffset();
            // Scrolls up to the row's top when it is above the view, or down until its bottom
            // touches the view's bottom.
            if ( top < next )
                next = top;
            else if ( bottom > next + bounds.height() )
                next = Math.max( 0D, bottom - bounds.height() );
            if ( next != state.scrollOffset() )
            {
                state.scrollOffset( next );
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the node and all its descendants for the key.
     */
    private static boolean containsKey( final UiNode node, final UiKey key )
    {
        if ( node.key().filter( key::equals ).isPresent() )
            return true;
        for ( final UiNode child : node.children() )
        {
            if ( containsKey( child, key ) )
                return true;
        }
        return false;
    }

    /**
     * An explicit gap wins over a theme token, and with neither the theme's small spacing applies.
     */
    private int effectiveVirtualGap( final UiNode node )
    {
        if ( node.modifier().gap().isPresent() )
            return node.modifier().gap().getAsInt();
        if ( node.modifier().gapToken().isPresent() )
            return theme.spacing( node.modifier().gapToken().get() );
        return theme.metrics().spacingSm();
    }

    /**
     * Plain scroll nodes and all three virtual container types keep scroll offsets.
     */
    private static boolean isScrollable( final UiNode node )
    {
        return node.type() == UiNodeType.SCROLL
            || node.type() == UiNodeType.VIRTUAL_LIST
            || node.type() == UiNodeType.VIRTUAL_GRID
            || node.type() == UiNodeType.VIRTUAL_DATA_TABLE;
    }

    /**
     * Holds the path to a target and which layer it is in; layout() reads the layer's current
     * field, so it sees the newest layout after a relayout.
     */
    private final class LayerTarget
    {
        private final List<UiNode> path;
        private final ModalEntry modal;

        private LayerTarget( final List<UiNode> path, final ModalEntry modal )
        {
            this.path = List.copyOf( path );
            this.modal = modal;
        }

        private UiLayoutResult layout()
        {
            return modal == null ? UiScreenHost.this.layout : modal.layout;
        }
    }

    /**
     * Every call checks the host is open; invalidate asks for SYNCHRONIZE, the strictest mode.
     */
    private final class Controller implements UiController
    {
        @Override
        public void invalidate()
        {
            UiScreenHost.this.invalidate( PendingReconciliation.SYNCHRONIZE );
        }

        @Override
        public void close()
        {
            ensureOpen();
            closeRequested = true;
        }

        @Override
        public void setTheme( final UiTheme value )
        {
            ensureOpen();
            final UiTheme next = Objects.requireNonNull( value, "theme" );
            // Compared by identity, so an equal but distinct theme still relayouts.
            if ( theme != next )
            {
                theme = next;
                relayout();
            }
        }

        @Override
        public void openModal( final UiModalSpec modal )
        {
            ensureOpen();
            UiScreenHost.this.openModal( Objects.requireNonNull( modal, "modal" ) );
        }

        @Override
        public boolean dismissModal()
        {
            ensureOpen();
            return UiScreenHost.this.dismissTopModal();
        }

        /**
         * dismissTopModal always removes an entry before anything can throw, so the loop ends even
         * when hooks fail.
         */
        @Override
        public void dismissAllModals()
        {
            ensureOpen();
            Throwable failure = null;
            while ( !modals.isEmpty() )
            {
                try
                {
                    UiScreenHost.this.dismissTopModal();
                }
                catch ( final RuntimeException | Error thrown )
                {
                    failure = UiScreenHost.merge( failure, thrown );
                }
            }
            UiScreenHost.rethrow( failure );
        }

        @Override
        public UiAnnouncementController announcements()
        {
            ensureOpen();
            return announcements;
        }
    }

    /**
     * Keeps timed messages by key in insertion order; any visible change invalidates with
     * PRESERVE_ALL so status nodes are rebuilt at the next flush.
     */
    private final class Announcements implements UiAnnouncementController
    {
        private final Map<UiKey, ActiveAnnouncement> active = new LinkedHashMap<>();

        @Override
        public void show( final UiAnnouncementSpec announcement )
        {
            ensureOpen();
            UiAnnouncementSpec spec = copy( Objects.requireNonNull(
                announcement,
                "announcement"
            ) );
            // One clock reading serves both expiry and the new deadline, so an entry is not judged
            // at two different instants.
            final long now = clock.getAsLong();
            expire( now );
            final ActiveAnnouncement current = active.get( spec.key() );
            final long deadline = now + spec.duration().toNanos();
            // Showing an equal announcement again only extends its deadline, with no rebuild and
            // no narration.
            if ( current != null && current.spec.equals( spec ) )
            {
                current.deadline = deadline;
                return;
            }
            active.put(
                spec.key(),
                new ActiveAnnouncement( spec, deadline )
            );
            invalidate( PendingReconciliation.PRESERVE_ALL );
            // Narration fires only for a new or changed announcement, and never for the SILENT
            // policy.
            if ( spec.narrationPolicy() != UiNarrationPolicy.SILENT )
                narrationSink.narrate( spec.message(), spec.narrationPolicy() );
        }

        /**
         * Always returns a text node with the key, hidden and empty when no announcement is
         * active, so the tree's shape stays the same either way.
         */
        @Override
        public UiNode status( final UiKey key )
        {
            Objects.requireNonNull( key, "key" );
            final Optional<UiAnnouncementSpec> announcement = lookup( key );
            return Ui.text( announcement.map( UiAnnouncementSpec::message )
                    .orElseGet( Component::empty ) )
                .withKey( key )
                .visible( announcement.isPresent() );
        }

        @Override
        public Optional<UiAnnouncementSpec> lookup( final UiKey key )
        {
            ensureOpen();
            Objects.requireNonNull( key, "key" );
            expire();
            final ActiveAnnouncement announcement = active.get( key );
            // Hands out a copy, so callers cannot reach the stored spec.
            return announcement == null ? Optional.empty() : Optional.of( copy( announcement.spec ) );
        }

        @Override
        public boolean clear( final UiKey key )
        {
            ensureOpen();
            Objects.requireNonNull( key, "key" );
            expire();
            if ( active.remove( key ) == null )
                return false;
            invalidate( PendingReconciliation.PRESERVE_ALL );
            return true;
        }

        @Override
        public void clear()
        {
            ensureOpen();
            expire();
            // An empty map causes no invalidation.
            if ( active.isEmpty() )
                return;
            active.clear();
            invalidate( PendingReconciliation.PRESERVE_ALL );
        }

        private void expire()
        {
            expire( clock.getAsLong() );
        }

        /**
         * The subtraction form keeps the comparison right across clock wraparound; for example,
         * now 100 and deadline 100 give 0, so an entry expires exactly at its deadline.
         */
        private void expire( final long now )
        {
            final boolean removed = active.entrySet().removeIf( entry ->
                now - entry.getValue().deadline >= 0L );
            if ( removed )
                invalidate( PendingReconciliation.PRESERVE_ALL );
        }

        /**
         * Rebuilds the record from its components, so stored and returned specs are separate
         * instances.
         */
        private UiAnnouncementSpec copy( final UiAnnouncementSpec value )
        {
            return new UiAnnouncementSpec(
                value.key(),
                value.message(),
                value.duration(),
                value.narrationPolicy()
            );
        }
    }

    private static final class ActiveAnnouncement
    {
        private final UiAnnouncementSpec spec;
        /**
         * Mutable so a repeated show can extend the deadline in place.
         */
        private long deadline;

        private ActiveAnnouncement( final UiAnnouncementSpec spec, final long deadline )
        {
            this.spec = spec;
            this.deadline = deadline;
        }
    }

    /**
     * Declaration order is the strictness order that invalidate compares by ordinal, so reordering
     * the constants changes which pending mode wins.
     */
    private enum PendingReconciliation
    {
        PRESERVE_ALL,
        PRESERVE_INPUT_DRAFTS,
        SYNCHRONIZE
    }

    /**
     * tree is replaced on every flush; bounds and layout are filled in by relayout.
     */
    private static final class ModalEntry
    {
        private final UiModalSpec spec;
        private UiNode tree;
        private final UiKey scrollKey;
        /**
         * The key that had focus in the layer below when this modal opened, or null.
         */
        private final UiKey restoreFocus;
        private UiRect bounds = UiRect.EMPTY;
        private UiLayoutResult layout;

        private ModalEntry( final UiModalSpec spec, final UiNode tree, final UiKey scrollKey, final UiKey restoreFocus )
        {
            this.spec = spec;
            this.tree = tree;
            this.scrollKey = scrollKey;
            this.restoreFocus = restoreFocus;
        }
    }

    /**
     * A snapshot of one modal layer for rendering or inspection.
     */
    public record UiModalLayer( UiModalSpec spec, UiNode tree, UiRect bounds, UiLayoutResult layout )
    {
    }
}
