/**
 * Turns touch-screen events into the game's key presses and releases, so a game driven by key
 * codes can be played by touch. The onTouch callbacks only record the latest point and a touch
 * mode. Once per frame, update() rebuilds the touch layout when the screen state changes. It then
 * hit-tests the point against fixed key rectangles in keys, menu rectangles in regions and
 * id-tagged slots in pointerSlots, whose aiming pad yields eight directions. Hits become
 * pressKeyCode calls on the shared GameState, and queueKey schedules each tap's release for the
 * next update(), so update() has to run every frame after the callbacks. The controller is a
 * singleton whose GameState comes from the first getInstance call.
 */
public final class KeypadController {

    /**
     * Stores the game in the static field used by the static press and release helpers, and starts
     * with no cursor, so the first update hit-tests nothing.
     */
    private KeypadController(GameState game) {
        KeypadController.game = game;
        cursorX = NO_TOUCH;
        cursorY = NO_TOUCH;
    }
    /**
     * Creates the single controller on first use; the game passed on any later call is ignored, so
     * the first caller fixes which GameState receives key events.
     */
    public static KeypadController getInstance(GameState game) {
        if (instance == null) {
            instance = new KeypadController(game);
        }
        return instance;
    }
    /**
     * Records a new contact as MODE_PRESS, restarts the idle count and notifies the renderer and
     * the game at once, while key handling waits for update(). downCount lets update() recognise a
     * press and a release that both land within one frame.
     */
    final void onTouchDown(int x, int y) {
        // With a rotated screen the raw point is turned a quarter: the new x is the raw y and the
        // new y is 240 minus the raw x, so raw (10, 300) becomes (300, 230).
        if (GameConfig.rotateScreen) {
            int temp = x;
            x = y;
            y = 240 - temp;
        }
        lastX = x;
        lastY = y;
        idleTimer = 0;
        cursorX = x;
        cursorY = y;
        touchMode = MODE_PRESS;
        CursorRenderer.onPress(cursorX, cursorY);
        downCount++;
        game.onPointerDown(cursorX, cursorY);
    }

    /**
     * Records the release point as MODE_RELEASE; idleTimer -1 keeps the synthetic release in
     * update() from ending this contact a second time.
     */
    final void onTouchUp(int x, int y) {
        if (GameConfig.rotateScreen) {
            int temp = x;
            x = y;
            y = 240 - temp;
        }
        lastX = x;
        lastY = y;
        idleTimer = -1;
        cursorX = x;
        cursorY = y;
        touchMode = MODE_RELEASE;
        CursorRenderer.onRelease(cursorX, cursorY);
        upCount++;
    }

    /**
     * Refreshes idleTimer on every move, but switches to MODE_DRAG and notifies the renderer only
     * when the point moved or the mode was not already a drag, so repeated identical events change
     * nothing. The first move replaces MODE_PRESS, which matters to handlers that act only on
     * MODE_PRESS.
     */
    final void onTouchMove(int x, int y) {
        if (GameConfig.rotateScreen) {
            int temp = x;
            x = y;
            y = 240 - temp;
        }
        lastX = x;
        lastY = y;
        idleTimer = 0;
        if (x != cursorX || y != cursorY || touchMode != MODE_DRAG) {
            cursorX = x;
            cursorY = y;
            touchMode = MODE_DRAG;
            CursorRenderer.onDrag(cursorX, cursorY);
        }
    }

    /**
     * Forgets the current contact: with MODE_NONE, handleKeyRegions and findRegionAt return at
     * once, so calling this after a key fires keeps the same touch from firing again next frame.
     * Key and region layouts are left as they are.
     */
    public final void reset() {
        cursorX = NO_TOUCH;
        cursorY = NO_TOUCH;
        lastX = NO_TOUCH;
        lastY = NO_TOUCH;
        touchMode = MODE_NONE;
    }

    /**
     * Per-frame step in a fixed order: a synthetic release on one device model, releases for last
     * frame's taps, a layout rebuild on a screen change, screen-specific hit testing, then the
     * aiming-pad hold logic. downCount and upCount are cleared last, so they only cover events
     * between two updates.
     */
    public final void update() {
        int flag;
        int i;

        // On the device model named here, a contact with no down or move event for three
        // consecutive updates is ended by a synthetic onTouchUp at the last point; idleTimer -1
        // stops the count until the next down or move.
        if (GameState.deviceModel.equals("SAMSUNG SGH-F480L")) {
            if (idleTimer >= 0) {
                idleTimer++;
            }
            if (idleTimer >= 3) {
                onTouchUp(lastX, lastY);
                idleTimer = -1;
            }
        }
        // Finishes the taps queued by queueKey during the previous update: each flagged key gets
        // its release, so a tap is a press in one frame and a release in the next.
        if (hasPendingKey) {
            hasPendingKey = false;
            for (i = 0; i < keys.length; i++) {
                if (pendingKeys[i]) {
                    releaseKeyCode(keys[i][KEY_CODE]);
                    touchMode = MODE_NONE;
                    pendingKeys[i] = false;
                }
            }
        }
        // flag is 1 when a confirm dialog is up on any screen but 7; a change in it or in
        // screenState triggers the rebuild below.
        flag = 0;
        if (GameState.screenState != 7 && GameState.confirmDialogShown) {
            flag = 1;
        }
        if (lastScreen == GameState.screenState && -1 == lastSelection && flag == lastFlag) {
            stateChanged = false;
        } else {
            lastScreen = GameState.screenState;
            lastFlag = flag;
            lastSelection = -1;
            stateChanged = true;
        }
        // On a rebuild every key rectangle and state is zeroed while column KEY_CODE is kept,
        // regions and aiming slots are emptied and both soft keys are hidden; the case below then
        // re-creates only what its screen needs. Without the hiding, a key left enabled from the
        // previous screen would still be hit-tested.
        if (stateChanged) {
            reset();
            clearRegions();
            for (i = 0; i < keys.length; i++) {
                for (int j = 0; j < keys[i].length; j++) {
                    if (j != KEY_CODE) {
                        keys[i][j] = 0;
                    }
                }
            }
            pointerCount = 0;
            ScreenLayout.resetLayout();
            setSoftKeys(false, false);
            for (i = 0; i < keys.length; i++) {
                hideKey(i);
            }
            keypadActive = false;
        }
        // Each case builds its layout once when stateChanged, then runs its hit testing every
        // update. The trailing selectedIndex/releaseIndex block, repeated in each case, taps a
        // direction when the hit slot changes or a release landed on a slot; tapDirectionKey does
        // nothing unless keypadActive.
        switch (lastScreen) {
            case 3:
                if (stateChanged) {
                    needsRebuild = false;
                    if (GameState.confirmDialogShown) {
                        GameState.confirmChoice = -1;
                        // Two 102x29 buttons 122 apart on one row, at (88, 120) and (210, 120).
                        // findRegionAt maps region 0 to confirmChoice 1 and region 1 to 0, and
                        // confirmChoice -1 starts with neither highlighted.
                        layoutRegions(2, 88, 120, 102, 29, 122, 0, KEY_FIRE);
                    } else {
                        // Without a dialog, the whole 400x240 screen becomes key 5 in mode 1, so a
                        // tap anywhere sends KEY_FIRE on release.
                        configureKeyEnabled(5, 0, 0, 400, 240);
                    }
                    setSoftKeys(false, false);
                    updateSoftKeys();
                }
                // The dialog uses menu regions and the plain screen uses the full-screen key; only
                // one of the two is tested, so one touch cannot trigger both.
                if (GameState.confirmDialogShown) {
                    findRegionAt();
                } else {
                    handleKeyRegions();
                }
                // A new hit target first taps the direction under the touch.
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 4:
                if (stateChanged) {
                    needsRebuild = false;
                    configureKeyEnabled(5, 0, 0, 400, 240);
                    setSoftKeys(false, false);
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 6:
                if (stateChanged) {
                    needsRebuild = false;
                    if (GameState.confirmDialogShown) {
                        GameState.confirmChoice = -1;
                        layoutRegions(2, 88, 120, 102, 29, 122, 0, KEY_FIRE);
                    } else {
                        GameState.menuSelection = -1;
                        // The bottom-left buttons take their size from one sprite frame, so they
                        // follow the artwork's size.
                        int drawnWidth = GameState.sprites[11].getFrameWidth(GameState.sprites[11].getFrameIndex(26, 0));
                        int drawnHeight = GameState.sprites[11].getFrameHeight(GameState.sprites[11].getFrameIndex(26, 0));
                        // Visible items are min(itemCount, pageSize). The first half, rounded
                        // down, fills a left column at x 9 and the rest a right column at x 179,
                        // in rows 45 apart from y 93. With 5 items maxButtons is 2: items 0 and 1
                        // sit at y 93 and 138 on the left, and items 2 to 4 at y 93, 138 and 183
                        // on the right.
                        int maxButtons = (GameState.itemCount < GameState.pageSize ? GameState.itemCount : GameState.pageSize) / 2;
                        for (i = 0; i < (GameState.itemCount < GameState.pageSize ? GameState.itemCount : GameState.pageSize); i++) {
                            if (i >= maxButtons) {
                                addRegion(179, 93 + (i - maxButtons) * 45, 170, 34, KEY_FIRE);
                            } else {
                                addRegion(9, 93 + i * 45, 170, 34, KEY_FIRE);
                            }
                        }
                        // Both bottom buttons end 5 pixels above the 240 edge. One starts at x 63
                        // and the other ends at x 58, leaving a 5-pixel gap; their region indices
                        // follow the item regions.
                        addRegion(63, 235 - drawnHeight, drawnWidth, drawnHeight, KEY_FIRE);
                        addRegion(58 - drawnWidth, 235 - drawnHeight, drawnWidth, drawnHeight, KEY_FIRE);
                        // Corner buttons sit flush with x 400. When both exist the first is raised
                        // to end at y 205 and the second ends at 235 (205 - ch + 30 + ch);
                        // otherwise the first alone ends at 235.
                        if (CursorRenderer.hasFirstCornerButton()) {
                            int cw = GameState.sprites[11].getFrameWidth(47);
                            int ch = GameState.sprites[11].getFrameHeight(47);
                            if (CursorRenderer.hasSecondCornerButton()) {
                                addRegion(400 - cw, 205 - ch, cw, ch, KEY_FIRE);
                            } else {
                                addRegion(400 - cw, 235 - ch, cw, ch, KEY_FIRE);
                            }
                        }
                        if (CursorRenderer.hasSecondCornerButton()) {
                            int cw = GameState.sprites[11].getFrameWidth(49);
                            int ch = GameState.sprites[11].getFrameHeight(49);
                            addRegion(400 - cw, 205 - ch + 30, cw, ch, KEY_FIRE);
                        }
                    }
                    setSoftKeys(false, false);
                    updateSoftKeys();
                }
                // Only menu regions are tested here: after the rebuild no key rectangle is enabled
                // on this screen, because both soft keys are hidden.
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 7:
                if (stateChanged) {
                    needsRebuild = false;
                    // Screen 7 has only two side keys, 40x60 strips inset at x 10 and x 350, for
                    // the codes of rows 4 and 6, firing on release (mode 1).
                    configureKeyEnabled(4, 10, 90, 40, 60);
                    configureKeyEnabled(6, 350, 90, 40, 60);
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 8:
                if (stateChanged) {
                    needsRebuild = false;
                    if (GameState.confirmDialogShown) {
                        GameState.confirmChoice = -1;
                        layoutRegions(2, 88, 120, 102, 29, 122, 0, KEY_FIRE);
                    } else {
                        GameState.menuSelection = -1;
                        layoutRegions(GameState.optionEntries.length, 115, 35, 170, 34, 0, 46, KEY_FIRE);
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                }
                // While a dialog is shown with dialogResult -1 and key 5 disabled, key 5 is
                // re-enabled as a full-screen release key, so both that key and the dialog regions
                // are tested each update.
                if (GameState.confirmDialogShown && GameState.dialogResult == -1 && !isKeyEnabled(5)) {
                    configureKeyEnabled(5, 0, 0, 400, 240);
                }
                handleKeyRegions();
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 10: // fall through
            case 14:
                if (stateChanged) {
                    needsRebuild = false;
                    // One column of entries at x 115, 170x34 rows 46 apart from y 70; the third
                    // entry, for example, spans y 162 to 196.
                    layoutRegions(GameState.shortEntries.length, 115, 70, 170, 34, 0, 46, KEY_FIRE);
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 11:
                if (stateChanged) {
                    needsRebuild = false;
                    // The last entry gets no region while lastEntryEnabled is false, so with 5
                    // entries only 4 rows from y 35 can be touched.
                    int count = GameState.menuEntries.length;
                    if (!GameState.lastEntryEnabled) {
                        count -= 1;
                    }
                    layoutRegions(count, 115, 35, 170, 34, 0, 46, KEY_FIRE);
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 12:
                if (stateChanged) {
                    needsRebuild = false;
                    if (GameState.confirmDialogShown) {
                        GameState.confirmChoice = -1;
                        layoutRegions(2, 88, 120, 102, 29, 122, 0, KEY_FIRE);
                    } else {
                        GameState.menuSelection = -1;
                        // At most four entry rows are touchable at once; findRegionAt adds
                        // menuScrollOffset to reach the rest.
                        layoutRegions(4, 115, 35, 170, 34, 0, 46, KEY_FIRE);
                        if (GameState.pagedEntries.length > 4) {
                            // With more than four entries, keys 2 and 8 become 50x25 paging
                            // buttons above and below the list, placed from the width of sprite
                            // frame 40 and from pageSize.
                            configureKeyEnabled(2, 175, 25 - (GameState.sprites[11].getFrameWidth(40) * 3 / 2) + 50, 50, 25);
                            configureKeyEnabled(8, 175, 50 + GameState.pageSize * 25 + (GameState.sprites[11].getFrameWidth(40) / 2) + 37, 50, 25);
                        }
                    }
                    setSoftKeys(false, false);
                    updateSoftKeys();
                }
                handleKeyRegions();
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 13:
                if (stateChanged) {
                    needsRebuild = false;
                    GameState.menuSelection = -1;
                    // Same column layout as the other menus, shifted right to x 200.
                    layoutRegions(GameState.optionEntries.length, 200, 35, 170, 34, 0, 46, KEY_FIRE);
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                findRegionAt();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 15: // fall through
            case 16:
                if (stateChanged) {
                    needsRebuild = false;
                    // Screens 15 and 16 put the 40x60 side strips flush with both screen edges, at
                    // x 0 and x 360.
                    configureKeyEnabled(4, 0, 90, 40, 60);
                    configureKeyEnabled(6, 360, 90, 40, 60);
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 17:
                if (stateChanged) {
                    needsRebuild = false;
                    // Entering screen 17 clears the direction state and sets phase to 0, the mode
                    // in which processHoldSelection drives held directions and tapDirectionKey
                    // taps none.
                    keypadActive = false;
                    hoverKey = -1;
                    activeKey = -1;
                    phase = 0;
                    bonusReady = false;
                    // reserve a slot for the aiming pad (id 10000)
                    int slot = -1;
                    int slotBase = 0;
                    // The search prefers the slot already holding id 10000, then any slot whose
                    // bit 1 is clear, then a new slot while fewer than 20 exist; with 20 slots in
                    // use and none free, no pad is added.
                    for (int slotIndex = 0; slotIndex < pointerCount; slotIndex++) {
                        if (pointerSlots[slotBase] == 10000) {
                            slot = slotIndex;
                            break;
                        }
                        slotBase += 6;
                    }
                    if (slot == -1) {
                        slotBase = 0;
                        for (int slotIndex = 0; slotIndex < pointerCount; slotIndex++) {
                            if ((pointerSlots[slotBase + 5] & 1) == 0) {
                                slot = slotIndex;
                                break;
                            }
                            slotBase += 6;
                        }
                    }
                    if (slot == -1 && pointerCount < 20) {
                        slot = pointerCount;
                        pointerCount++;
                    }
                    if (slot >= 0) {
                        // The pad is a 154x154 square at (-17, 103), so its centre (-17 + 77, 103
                        // + 77) = (60, 180) equals AIM_CENTER_X/Y used by getDirectionKey. Flags 3
                        // set bits 1 and 2, which hit testing requires; bit 4 later marks the slot
                        // as touched.
                        slotBase = slot * 6;
                        pointerSlots[slotBase] = 10000;
                        pointerSlots[slotBase + 1] = -17;
                        pointerSlots[slotBase + 2] = 103;
                        pointerSlots[slotBase + 3] = 154;
                        pointerSlots[slotBase + 4] = 154;
                        pointerSlots[slotBase + 5] = 3;
                    }
                    // keep the slots sorted by id
                    int outer = 0;
                    // Exchange sort over 6-int records, ascending by the id at offset 0;
                    // processHoldSelection binary-searches in this order, so a newly added slot
                    // needs this sort after it.
                    int[] swap = new int[6];
                    for (int slotIndex = 0; slotIndex < pointerCount - 1; slotIndex++) {
                        int inner = outer + 6;
                        for (int other = slotIndex + 1; other < pointerCount; other++) {
                            if (pointerSlots[outer] > pointerSlots[inner]) {
                                System.arraycopy(pointerSlots, outer, swap, 0, 6);
                                System.arraycopy(pointerSlots, inner, pointerSlots, outer, 6);
                                System.arraycopy(swap, 0, pointerSlots, inner, 6);
                            }
                            inner += 6;
                        }
                        outer += 6;
                    }
                    // directionSlot 0 shows no direction yet; processHoldSelection writes odd
                    // values for a held direction and the next even value on its release.
                    GameState.directionSlot = 0;
                    GameState.controlPanel.setState(0, 1);
                    keypadActive = true;
                    // Key 5 starts as a full-screen key in mode 2, which fires on press. The
                    // per-update block below reconfigures or hides key 5, so this setting stays
                    // only while that block's inner condition fails.
                    configureKey(5, 0, 0, 400, 240, 2);
                    compactLayout = true;
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                // On screen 17 updateSoftKeys does not place the right soft key; here only its
                // enabled state follows rightSoftKeyShown, on every update.
                if (GameState.rightSoftKeyShown) {
                    keys[13][5] = 1;
                } else {
                    hideKey(13);
                }
                // The key set is chosen every update. With no right soft key, no showing popup,
                // stageIndex below 32, an active player, game mode 7 and no running action, key 0
                // at (275, 180) and a 75x75 key 5 at (326, 166) act while held (mode 0). Otherwise
                // key 5 takes that spot if fireButtonShown; for a popup button it becomes a
                // smaller release-triggered key once the touch was lifted; in any other case it is
                // hidden.
                if (!GameState.rightSoftKeyShown && (GameState.popup == null || !GameState.popup.isShowing())
                        && GameState.stageIndex < 32 && GameState.player.isActive()
                        && GameState.getGameMode() == 7 && GameState.player.actionId == -1) {
                    if (GameState.player != null && GameState.player.controllable && GameState.getGameMode() != 8 && keypadActive) {
                        configureKey(0, 275, 180, 50, 60, 0);
                        configureKey(5, 326, 166, 75, 75, 0);
                    }
                } else if (GameState.fireButtonShown) {
                    configureKey(5, 326, 166, 75, 75, 0);
                } else if (GameState.popup != null && GameState.popup.hasButton && GameState.popupTouchEnabled) {
                    if (GameState.popup == null || GameState.touchReleased) {
                        configureKey(5, 336, 167, 55, 32, 1);
                    }
                } else {
                    hideKey(5);
                }
                handleKeyRegions();
                {
                    int hitX = cursorX;
                    int hitY = cursorY;
                    // Slot hit testing runs only when at least one slot exists; hitIndex and
                    // releaseIndex are cleared first, so they describe this update alone.
                    if (pointerCount != 0) {
                        int basePtr = 0;
                        touchX = hitX;
                        touchY = hitY;
                        hitIndex = -1;
                        releaseIndex = -1;
                        // pressMode holds the last mode handled. It starts at NO_TOUCH rather than
                        // MODE_NONE, so the first idle update clears bit 4 on every slot and later
                        // idle updates skip the loop.
                        switch (touchMode) {
                            case MODE_NONE:
                                // A popup sees touchReleased set whenever no touch is active or a
                                // touch ends; pressKeyCode and releaseKeyCode clear it again.
                                if (GameState.popup != null) {
                                    GameState.touchReleased = true;
                                }
                                if (pressMode != MODE_NONE) {
                                    pressMode = MODE_NONE;
                                    for (int slotIndex = 0; slotIndex < pointerCount; slotIndex++) {
                                        pointerSlots[basePtr + 5] &= ~4;
                                        basePtr += 6;
                                    }
                                }
                                break;
                            case MODE_DRAG: // fall through
                            case MODE_PRESS:
                            {
                                pressMode = touchMode;
                                boolean handled = false;
                                for (int slotIndex = 0; slotIndex < pointerCount; slotIndex++) {
                                    // Only slots with bits 1 and 2 set are tested, in ascending id
                                    // order. The first slot containing the point is marked touched
                                    // (bit 4) and becomes hitIndex, and every later tested slot
                                    // loses bit 4, so at most one slot is touched. isInsideRect
                                    // excludes the edges.
                                    if ((pointerSlots[basePtr + 5] & 1) != 0 && (pointerSlots[basePtr + 5] & 2) != 0) {
                                        int slotId = pointerSlots[basePtr];
                                        int slotX = pointerSlots[basePtr + 1];
                                        int slotY = pointerSlots[basePtr + 2];
                                        int slotW = pointerSlots[basePtr + 3];
                                        int slotH = pointerSlots[basePtr + 4];
                                        // Slot id 991 raises specialButtonPressed once per
                                        // contact: specialDone blocks repeats during a drag until
                                        // a release over that slot clears it.
                                        if (slotId == 991 && !specialDone && isInsideRect(hitX, hitY, slotX, slotY, slotW, slotH)) {
                                            GameState.specialButtonPressed = true;
                                            specialDone = true;
                                        }
                                        if (!handled && isInsideRect(hitX, hitY, slotX, slotY, slotW, slotH)) {
                                            // dragDX or dragDY at NO_TOUCH marks a fresh contact. The
                                            // anchor is taken there, so the drag offset starts at
                                            // 0; a release restores the sentinel.
                                            if (dragDX == NO_TOUCH || dragDY == NO_TOUCH) {
                                                anchorX = touchX;
                                                anchorY = touchY;
                                            }
                                            // For example, with the anchor taken at (100, 50), a
                                            // later drag to (110, 45) gives dragDX 10 and dragDY
                                            // -5.
                                            dragDX = touchX - anchorX;
                                            dragDY = touchY - anchorY;
                                            pointerSlots[basePtr + 5] |= 4;
                                            handled = true;
                                            hitIndex = slotIndex;
                                            // Touching a slot drops any latched left/right
                                            // movement: codes 52 and 54 are released and all three
                                            // latch flags are cleared.
                                            if ((GameState.leftKeyLatched || GameState.rightKeyLatched) && GameState.keysLatched) {
                                                releaseKeyCode(52);
                                                releaseKeyCode(54);
                                                GameState.leftKeyLatched = false;
                                                GameState.rightKeyLatched = false;
                                                GameState.keysLatched = false;
                                                holdTime = 0L;
                                            } else {
                                                holdTime = 0L;
                                            }
                                        } else {
                                            pointerSlots[basePtr + 5] &= ~4;
                                        }
                                    }
                                    basePtr += 6;
                                }
                                break;
                            }
                            case MODE_RELEASE:
                                if (GameState.popup != null) {
                                    GameState.touchReleased = true;
                                }
                                dragDX = NO_TOUCH;
                                dragDY = NO_TOUCH;
                                pressMode = touchMode;
                                for (int slotIndex = 0; slotIndex < pointerCount; slotIndex++) {
                                    // releaseIndex takes the id, not the index, of the first
                                    // enabled slot containing the release point. Every slot loses
                                    // bit 4 whatever was hit, so processHoldSelection then sees
                                    // the pad as released.
                                    if (releaseIndex < 0 && (pointerSlots[basePtr + 5] & 1) != 0 && (pointerSlots[basePtr + 5] & 2) != 0 && isInsideRect(hitX, hitY, pointerSlots[basePtr + 1], pointerSlots[basePtr + 2], pointerSlots[basePtr + 3], pointerSlots[basePtr + 4])) {
                                        releaseIndex = pointerSlots[basePtr];
                                        if (releaseIndex == 991) {
                                            specialDone = false;
                                        }
                                    }
                                    holdTime = 0L;
                                    pointerSlots[basePtr + 5] &= ~4;
                                    basePtr += 6;
                                }
                                // A release over a slot ends the contact with reset(), so later
                                // updates see MODE_NONE instead of handling the same release
                                // again.
                                if (releaseIndex >= 0) {
                                    reset();
                                }
                                break;
                        }
                    }
                }
                // Runs with the slot flags just updated; its result depends on bit 4 of the pad
                // slot.
                processHoldSelection();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 18:
                if (stateChanged) {
                    needsRebuild = false;
                    configureKeyEnabled(2, 0, 90, 40, 60);
                    configureKeyEnabled(8, 360, 90, 40, 60);
                    // The left soft key shows only when the first corner button exists and a
                    // confirm is available; otherwise the right one shows.
                    if (CursorRenderer.hasFirstCornerButton() && GameState.confirmAvailable) {
                        setSoftKeys(true, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 20: // fall through
            case 21:
                if (stateChanged) {
                    needsRebuild = false;
                    // Screens 20 and 21 leave compact layout, so the left soft key returns to the
                    // bottom-left 55x32 spot.
                    compactLayout = false;
                    setSoftKeys(true, true);
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 23:
                if (stateChanged) {
                    needsRebuild = false;
                    configureKeyEnabled(5, 0, 0, 400, 240);
                    setSoftKeys(false, false);
                    updateSoftKeys();
                }
                handleKeyRegions();
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

            case 24:
                if (stateChanged) {
                    needsRebuild = false;
                    // Screen 24 only refreshes the soft keys, and the rebuild has hidden both, so
                    // nothing is hit-tested here.
                    updateSoftKeys();
                }
                if (selectedIndex != hitIndex) {
                    if (selectedIndex >= 0) {
                        tapDirectionKey();
                    }
                    selectedIndex = hitIndex;
                }
                if (releaseIndex >= 0) {
                    tapDirectionKey();
                    releaseIndex = -1;
                }
                break;

        }
        // keypadActive is cleared on every rebuild and set again only by screen 17; while it is
        // true, the hold logic runs once more after the screen's case.
        if (keypadActive) {
            processHoldSelection();
        }
        downCount = 0;
        upCount = 0;
    }

    /**
     * Marks the first key with a matching code for release at the start of the next update. Codes
     * not in keys are ignored, and marking the same key twice still yields one release.
     */
    private void queueKey(int keyCode) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i][KEY_CODE] == keyCode) {
                hasPendingKey = true;
                pendingKeys[i] = true;
                break;
            }
        }
    }

    /**
     * Column 5 holds the key state: 0 hidden, 1 shown, 2 held by the current touch. Any positive
     * value counts as enabled.
     */
    private boolean isKeyEnabled(int index) {
        if (keys[index][5] > 0) {
            return true;
        }
        return false;
    }

    public final void hideKey(int index) {
        keys[index][5] = 0;
    }

    /**
     * Column 6 selects the trigger mode handled in handleKeyRegions: 0 presses while held and
     * releases on leaving, 1 fires on release, 2 fires on press. Configuring resets the state to
     * 1, so a key that was held loses that marker without a release being sent.
     */
    public final void configureKey(int index, int x, int y, int w, int h, int mode) {
        keys[index][0] = x;
        keys[index][1] = y;
        keys[index][2] = w;
        keys[index][3] = h;
        keys[index][5] = 1;
        keys[index][6] = mode;
    }

    /**
     * Shorthand for mode 1, the release-triggered tap that the menus and soft keys here use.
     */
    public final void configureKeyEnabled(int index, int x, int y, int w, int h) {
        configureKey(index, x, y, w, h, 1);
    }

    /**
     * Hit-tests the enabled keys from the last row down to row 0, so soft keys 12 and 13 win where
     * rectangles overlap. Only the first hit is consumed, and later keys are treated as missed.
     * Bounds include both edges: a 40-wide key at x 10 accepts x 10 through 50.
     */
    private void handleKeyRegions() {
        int hitX = cursorX;
        int hitY = cursorY;
        if (touchMode == MODE_NONE) {
            return;
        }
        boolean consumed = false;
        for (int i = keys.length - 1; i >= 0; i--) {
            int mode = keys[i][6];
            if (isKeyEnabled(i)) {
                switch (mode) {
                    case 0:
                        if (!consumed && hitX >= keys[i][0] && hitX <= keys[i][0] + keys[i][2] && hitY >= keys[i][1] && hitY <= keys[i][1] + keys[i][3]) {
                            consumed = true;
                            if (touchMode == MODE_RELEASE) {
                                // A release that arrives with a down in the same frame never saw a
                                // press, so the key is pressed now and its release is queued for
                                // the next update; otherwise the press sent earlier is released.
                                if (downCount > 0) {
                                    pressKeyCode(keys[i][KEY_CODE]);
                                    queueKey(keys[i][KEY_CODE]);
                                } else {
                                    releaseKeyCode(keys[i][KEY_CODE]);
                                }
                                touchMode = MODE_NONE;
                                keys[i][5] = 1;
                                reset();
                            } else if (touchMode == MODE_PRESS || touchMode == MODE_DRAG) {
                                if (keys[i][5] != 2) {
                                    pressKeyCode(keys[i][KEY_CODE]);
                                }
                                keys[i][5] = 2;
                            }
                        } else {
                            // Sliding off a held mode 0 key releases it.
                            if (keys[i][5] == 2) {
                                releaseKeyCode(keys[i][KEY_CODE]);
                            }
                            keys[i][5] = 1;
                        }
                        break;
                    case 1:
                        if (!consumed && hitX >= keys[i][0] && hitX <= keys[i][0] + keys[i][2] && hitY >= keys[i][1] && hitY <= keys[i][1] + keys[i][3]) {
                            consumed = true;
                            // Mode 1 sends the press now and the release next update via queueKey,
                            // then reset() ends the contact so the key fires once.
                            if (touchMode == MODE_RELEASE) {
                                pressKeyCode(keys[i][KEY_CODE]);
                                reset();
                                keys[i][5] = 1;
                                queueKey(keys[i][KEY_CODE]);
                            } else if (touchMode == MODE_PRESS || touchMode == MODE_DRAG) {
                                keys[i][5] = 2;
                            }
                        } else {
                            keys[i][5] = 1;
                        }
                        break;

                    case 2:
                        if (!consumed && hitX >= keys[i][0] && hitX <= keys[i][0] + keys[i][2] && hitY >= keys[i][1] && hitY <= keys[i][1] + keys[i][3]) {
                            consumed = true;
                            // Mode 2 fires on the first frame of contact. reset() then sets
                            // MODE_NONE, so the following check marks the key held only during a
                            // drag.
                            if (touchMode == MODE_PRESS) {
                                pressKeyCode(keys[i][KEY_CODE]);
                                reset();
                                queueKey(keys[i][KEY_CODE]);
                                keys[i][5] = 1;
                            }
                            if (touchMode == MODE_PRESS || touchMode == MODE_DRAG) {
                                keys[i][5] = 2;
                            }
                        } else {
                            keys[i][5] = 1;
                        }
                        break;
                }
            }
        }
        // While a touch is active but outside every enabled key, a fire key still held in the game
        // is released.
        if (!consumed && GameState.isKeyHeld(KEY_FIRE)) {
            releaseKeyCode(KEY_FIRE);
        }
    }

    /**
     * True only while column 5 is 2, the value hit testing writes while a touch rests on the key.
     */
    public final boolean isKeyPressed(int index) {
        if (keys[index][5] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Drops all regions without zeroing the array; addRegion overwrites them from the start.
     */
    private void clearRegions() {
        regionCount = 0;
        activeRegion = -1;
    }

    /**
     * Replaces the regions with count equal rectangles stepped by (stepX, stepY) from the start
     * point, each given KEY_FIRE; regions past the 20th are dropped by addRegion.
     */
    private void layoutRegions(int count, int startX, int startY, int w, int h, int stepX, int stepY, int keyCode) {
        clearRegions();
        int x = startX;
        int y = startY;
        for (int i = 0; i < count; i++) {
            addRegion(x, y, w, h, KEY_FIRE);
            x += stepX;
            y += stepY;
        }
        activeRegion = -1;
    }

    /**
     * Regions are packed five ints each in a 100-int array, so at most 20 fit; further calls do
     * nothing.
     */
    private void addRegion(int x, int y, int w, int h, int keyCode) {
        if (regionCount >= 20) {
            return;
        }
        int base = regionCount * 5;
        regions[base] = x;
        regions[base + 1] = y;
        regions[base + 2] = w;
        regions[base + 3] = h;
        regions[base + 4] = keyCode;
        regionCount++;
    }

    /**
     * Finds the first region whose half-open rectangle holds the cursor. On press or drag, it
     * highlights that region through GameState according to the screen. On release, it fires the
     * region's key only if that same region was highlighted by the last press or drag and the
     * point lies strictly inside, so sliding onto another region and lifting sends nothing.
     * Leaving all regions clears the highlight. Returns the region index, or -1.
     */
    private int findRegionAt() {
        int hitX = cursorX;
        int hitY = cursorY;
        if (touchMode == MODE_NONE) {
            return -1;
        }
        int foundIndex = -1;
        int base = 0;
        for (int i = 0; i < regionCount; i++) {
            int rx = regions[base];
            int ry = regions[base + 1];
            int rw = regions[base + 2];
            int rh = regions[base + 3];
            base += 5;
            if (hitX >= rx && hitY >= ry && hitX < rx + rw && hitY < ry + rh) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex >= 0) {
            switch (touchMode) {
                case MODE_DRAG: // fall through
                case MODE_PRESS:
                    activeRegion = foundIndex;
                    switch (GameState.screenState) {
                        case 3:
                            // Region 0, the first dialog button, maps to choice 1, and any other
                            // region maps to 0.
                            GameState.confirmChoice = foundIndex == 0 ? 1 : 0;
                            break;
                        case 6: // fall through
                        case 8: // fall through
                        case 12:
                            if (GameState.confirmDialogShown) {
                                GameState.confirmChoice = foundIndex == 0 ? 1 : 0;
                            } else {
                                // In list menus the region index is relative to the visible page,
                                // so menuScrollOffset is added: with offset 4, touching region 1
                                // selects entry 5.
                                GameState.menuSelection = foundIndex + GameState.menuScrollOffset;
                            }
                            break;
                        case 7:
                            break;
                        default:
                            GameState.menuSelection = foundIndex;
                            break;
                    }
                    pressActive = true;
                    break;
                case MODE_RELEASE:
                    if (activeRegion == foundIndex) {
                        pressActive = false;
                        int rx = regions[foundIndex * 5];
                        int ry = regions[foundIndex * 5 + 1];
                        int rw = regions[foundIndex * 5 + 2];
                        int rh = regions[foundIndex * 5 + 3];
                        // This test excludes all four edges, so a release exactly on a region's
                        // left or top edge clears pressActive without sending a key.
                        if (cursorX > rx && cursorY > ry && cursorX < rx + rw && cursorY < ry + rh) {
                            pressKeyCode(regions[foundIndex * 5 + 4]);
                            queueKey(regions[foundIndex * 5 + 4]);
                        }
                    } else {
                        // Releasing over a region other than the highlighted one cancels the
                        // contact.
                        reset();
                    }
                    break;
            }
        } else if (activeRegion >= 0) {
            activeRegion = foundIndex;
            switch (GameState.screenState) {
                case 3:
                    GameState.confirmChoice = -1;
                    break;
                case 6: // fall through
                case 8: // fall through
                case 12:
                    if (GameState.confirmDialogShown) {
                        GameState.confirmChoice = -1;
                    } else {
                        GameState.menuSelection = -1;
                    }
                    break;
                case 7:
                    GameState.pickSelection = -1;
                    break;
                default:
                    GameState.menuSelection = -1;
                    break;
            }
        }
        return foundIndex;
    }

    /**
     * Places the soft keys from the recorded visibility. The left key goes bottom-left at (5,
     * 203), or in compact layout becomes a smaller 40x30 key at (5, 33); hiding it in compact
     * layout also ends compact layout. The right key sits bottom-right at (341, 203), except on
     * screen 17, where update() manages only its enabled state.
     */
    private void updateSoftKeys() {
        if (!compactLayout) {
            if (leftSoftVisible) {
                configureKeyEnabled(12, 5, 203, 55, 32);
            } else {
                hideKey(12);
            }
        } else {
            if (leftSoftVisible) {
                configureKeyEnabled(12, 5, 33, 40, 30);
            } else {
                hideKey(12);
                compactLayout = false;
            }
        }
        if (!rightSoftVisible) {
            hideKey(13);
        } else if (GameState.screenState != 17) {
            configureKeyEnabled(13, 341, 203, 55, 32);
        }
    }

    /**
     * Only records the wanted visibility; no key changes until updateSoftKeys() runs, which each
     * rebuild calls after this.
     */
    private void setSoftKeys(boolean left, boolean right) {
        leftSoftVisible = left;
        rightSoftVisible = right;
    }

    public final boolean getLeftSoftVisible() {
        return leftSoftVisible;
    }

    public final boolean getRightSoftVisible() {
        return rightSoftVisible;
    }

    public final boolean getCompactLayout() {
        return compactLayout;
    }

    /**
     * Excludes all four edges: a 10x10 rectangle at (0, 0) accepts 1 through 9 on each axis.
     */
    private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        if (px > x && py > y && px < x + w && py < y + h) {
            return true;
        }
        return false;
    }

    /**
     * Turns the aiming pad's touched flag into a held direction key while phase is 0, and does
     * nothing while a touch-enabled popup is showing or a message is pending. A change of
     * direction releases the old key and presses the new one. GameState.directionSlot gets the
     * key's odd press value, or on release the next even value from keyToSlot: key 54 gives 9
     * while held and 10 when released.
     */
    private void processHoldSelection() {
        if (GameState.popup != null && GameState.popup.isShowing() && GameState.popupTouchEnabled) {
            return;
        }
        if (GameState.pendingMessage != null) {
            return;
        }
        if (!keypadActive) {
            return;
        }
        if (keypadActive && phase == 0) {
            int pid = 10000;
            boolean pressed = false;
            int idx = -1;
            int beginIdx = 0;
            int endIdx = pointerCount;
            // Binary search for id 10000 among the slots, which relies on the sort done when the
            // pad was added.
            while (beginIdx < endIdx) {
                int midIdx = beginIdx + (endIdx - beginIdx >> 1);
                int midPid = pointerSlots[midIdx * 6];
                if (pid > midPid) {
                    beginIdx = midIdx;
                } else if (pid < midPid) {
                    endIdx = midIdx;
                } else {
                    idx = midIdx;
                    break;
                }
            }
            if (idx >= 0 && (pointerSlots[idx * 6 + 5] & 4) != 0) {
                pressed = true;
            }
            if (pressed) {
                hoverKey = getDirectionKey();
                pendingRelease = false;
                // Only a change of direction does anything, so holding still sends no repeats.
                if (activeKey != hoverKey) {
                    int slot;
                    if (activeKey >= 0) {
                        releaseKeyCode(activeKey);
                        GameState.directionSlot = keyToSlot(activeKey);
                    }
                    // From no key, the new direction is pressed and directionSlot gets its odd
                    // value; a dead-zone result is negative and presses nothing.
                    if (activeKey == -1) {
                        if (hoverKey >= 0) {
                            activeKey = hoverKey;
                            pressKeyCode(hoverKey);
                            switch (hoverKey) {
                                case 57:
                                    slot = 15;
                                    break;
                                case 56:
                                    slot = 13;
                                    break;
                                case 55:
                                    slot = 11;
                                    break;
                                case 54:
                                    slot = 9;
                                    break;
                                case 51:
                                    slot = 5;
                                    break;
                                case 50:
                                    slot = 3;
                                    break;
                                case 49:
                                    slot = 1;
                                    break;
                                case 52:
                                    slot = 7;
                                    break;
                                default:
                                    slot = 0;
                                    break;
                            }
                            GameState.directionSlot = slot;
                        }
                    } else if (hoverKey >= 0) {
                        activeKey = hoverKey;
                        pressKeyCode(hoverKey);
                        GameState.directionSlot = -1;
                    }
                }
            } else {
                // With the pad untouched, whatever was held is released, and directionSlot ends at
                // the even value of the last key released.
                if (hoverKey >= 0) {
                    releaseKeyCode(hoverKey);
                    GameState.directionSlot = keyToSlot(hoverKey);
                }
                if (activeKey >= 0) {
                    releaseKeyCode(activeKey);
                    GameState.directionSlot = keyToSlot(activeKey);
                }
                hoverKey = -1;
                activeKey = -1;
            }
        }
    }

    /**
     * Presses the pad direction and queues its release only when phase is not 0; on screen 17
     * phase is 0, so there this only clears hoverKey.
     */
    private void tapDirectionKey() {
        if (!keypadActive) {
            return;
        }
        if (keypadActive && phase != 0) {
            hoverKey = getDirectionKey();
            if (hoverKey >= 0) {
                pressKeyCode(hoverKey);
                queueKey(hoverKey);
            }
        }
        hoverKey = -1;
    }

    /**
     * Maps the last touch relative to (60, 180) to one of eight keyCodes entries. The offset is
     * rotated into the quadrant with dx >= 0 and dy >= 0, and the quadrant is recorded as an
     * offset of 0, 3, 6 or 9 into keyCodes. angleSq is (256 * dy / dx)^2 / 256, and its limits 46
     * and 1424 match slopes of about 0.42 and 2.36, near 22.5 and 67.5 degrees. Example: touch
     * (100, 190) gives dx 40, dy 10, ratio 64 and angleSq 16, so keyCodes[0].
     */
    public final int getDirectionKey() {
        int dy = touchY - AIM_CENTER_Y;
        int dx = touchX - AIM_CENTER_X;
        int quadrant = 0;
        if (dx < 0 && dy < 0) {
            quadrant = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            quadrant = 3;
            int temp = -dx;
            dx = dy;
            dy = temp;
        } else if (dy < 0) {
            quadrant = 9;
            int temp = -dy;
            dy = dx;
            dx = temp;
        }
        // A touch within 12 pixels of the centre on both axes is a dead zone and returns -9999,
        // the NO_TOUCH value, which each caller treats as no key because it is negative.
        if (dx < 12 && dy < 12) {
            return -9999;
        }
        // Straight along the rotated vertical axis; this check also keeps the division below from
        // dividing by zero.
        if (dx == 0) {
            return keyCodes[quadrant + 2];
        }
        int ratio = (dy << 8) / dx;
        int angleSq = ratio * ratio >> 8;
        // Example: touch (20, 140) gives dx -40 and dy -40, which becomes quadrant 6 with dx 40
        // and dy 40; ratio 256 and angleSq 256 fall between the limits, so the result is
        // keyCodes[7].
        if (angleSq <= 46) {
            return keyCodes[quadrant];
        }
        if (angleSq <= 1424) {
            return keyCodes[quadrant + 1];
        }
        return keyCodes[quadrant + 2];
    }

    /**
     * Reports the current hoverKey as a number through a fixed table; no direction, the dead zone
     * and -1 all give 0. For example, hoverKey 52 gives 5.
     */
    public static int getHeldDigit() {
        switch (hoverKey) {
            case 56:
                return 8;
            case 55:
                return 7;
            case 54:
                return 6;
            case 52:
                return 5;
            case 51:
                return 4;
            case 50:
                return 3;
            case 49:
                return 2;
            case 57:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Release value for directionSlot, one more than the press value processHoldSelection sets for
     * the same key: 57 gives 16, against 15 while pressed. Unknown codes give 0.
     */
    private static int keyToSlot(int keyCode) {
        switch (keyCode) {
            case 54:
                return 10;
            case 57:
                return 16;
            case 56:
                return 14;
            case 55:
                return 12;
            case 52:
                return 8;
            case 51:
                return 6;
            case 50:
                return 4;
            case 49:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Every key event goes to the game with the second argument false and also consumes a pending
     * touchReleased, which screen 17 uses to hold back the popup button key until the touch is
     * lifted again.
     */
    private static void pressKeyCode(int keyCode) {
        game.pressKey(keyCode, false);
        if (GameState.touchReleased) {
            GameState.touchReleased = false;
        }
    }

    private static void releaseKeyCode(int keyCode) {
        game.releaseKey(keyCode, false);
        if (GameState.touchReleased) {
            GameState.touchReleased = false;
        }
    }

    /**
     * Static, so the current touch mode can be read without the instance.
     */
    public static boolean isPressing() {
        if (touchMode == MODE_PRESS) {
            return true;
        }
        return false;
    }

    public static boolean isDragging() {
        if (touchMode == MODE_DRAG) {
            return true;
        }
        return false;
    }

    /**
     * Set by a press or drag on a region and cleared by a release on the highlighted region in
     * findRegionAt.
     */
    public static boolean pressActive = false;

    private int regionCount;

    /**
     * Up to 20 menu rectangles of five ints each: x, y, w, h and key code.
     */
    private int[] regions = new int[100];

    /**
     * Index of the region under the current press or drag, or -1; a release fires only on this
     * region.
     */
    int activeRegion;

    /**
     * Up to 20 id-tagged slots of six ints: id, x, y, w, h and flags. Flag bit 1 marks a slot in
     * use, bit 2 enables hit testing and bit 4 marks the slot under the current touch; slots are
     * kept sorted by id.
     */
    private int[] pointerSlots = new int[120];
    private int pointerCount = 0;
    private int pressMode = NO_TOUCH;
    /**
     * Copied from the cursor on each screen 17 update while slots exist; getDirectionKey measures
     * the direction from touchX and touchY.
     */
    private int touchX = NO_TOUCH;

    private int anchorX = NO_TOUCH;

    private int touchY = NO_TOUCH;

    private int anchorY = NO_TOUCH;

    /**
     * hitIndex is the position of the touched slot in this update and selectedIndex the one from
     * the last update; releaseIndex is the id of the slot a release landed on. -1 means none.
     */
    private int hitIndex = -1;
    private int selectedIndex = -1;
    private int releaseIndex = -1;

    private int dragDX = NO_TOUCH;
    private int dragDY = NO_TOUCH;

    private boolean pendingRelease = false;

    private long holdTime = 0L;

    private boolean specialDone = false;

    /**
     * Sentinel for no cursor or anchor, far outside the 400x240 screen, so it never lands in a key
     * or region.
     */
    private static final int NO_TOUCH = -9999;

    private boolean leftSoftVisible = false;

    private boolean rightSoftVisible = false;

    /**
     * Set on screen 17 to move the left soft key to the top-left; cleared on screens 20 and 21 or
     * when the left key is hidden.
     */
    private boolean compactLayout = false;

    /**
     * Four groups of three entries, one group per quadrant offset used by getDirectionKey, each
     * ordered shallow, diagonal, steep. Neighbouring groups share their axis key, so indices 2 and
     * 3 are both 56 and index 11 repeats index 0's 54.
     */
    private static int[] keyCodes = {54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};

    /**
     * Cleared on every rebuild and set only by screen 17; gates processHoldSelection and
     * tapDirectionKey.
     */
    public static boolean keypadActive = false;

    /**
     * Direction under the touch, -9999 in the dead zone or -1 when none; static so getHeldDigit
     * can read it.
     */
    private static int hoverKey = -1;

    /**
     * Direction key currently pressed in the game, or -1.
     */
    private static int activeKey = -1;

    /**
     * -1 until screen 17 sets it to 0; 0 selects hold handling of the pad and any other value
     * selects tap handling.
     */
    private static int phase = -1;

    private static boolean bonusReady = false;

    /**
     * Fourteen keys, one row each, with columns 0 to 6 holding x, y, w, h, key code, state and
     * trigger mode. Rows 0 to 11 carry digit and symbol character codes and rows 12 and 13 the
     * soft keys; rectangles start at -1 and are zeroed on each rebuild.
     */
    private int[][] keys = {{-1, -1, -1, -1, '0', 0, 0, 0}, {-1, -1, -1, -1, '1', 0, 0, 0}, {-1, -1, -1, -1, '2', 0, 0, 0}, {-1, -1, -1, -1, '3', 0, 0, 0}, {-1, -1, -1, -1, '4', 0, 0, 0}, {-1, -1, -1, -1, '5', 0, 0, 0}, {-1, -1, -1, -1, '6', 0, 0, 0}, {-1, -1, -1, -1, '7', 0, 0, 0}, {-1, -1, -1, -1, '8', 0, 0, 0}, {-1, -1, -1, -1, '9', 0, 0, 0}, {-1, -1, -1, -1, '#', 0, 0, 0}, {-1, -1, -1, -1, '*', 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}};

    private static final int KEY_CODE = 4;

    /**
     * touchMode values: hit testing acts only on release, press and drag, and the first move
     * replaces MODE_PRESS with MODE_DRAG.
     */
    private static final int MODE_NONE = -1;

    private static final int MODE_RELEASE = 1;

    private static final int MODE_PRESS = 2;

    private static final int MODE_DRAG = 0;

    /**
     * 53 equals the character '5', the code row 5 of keys carries, so a region and key 5 send the
     * same game key.
     */
    private static final int KEY_FIRE = 53;

    /**
     * Centre of the aiming pad slot placed on screen 17.
     */
    private static final int AIM_CENTER_X = 60;
    private static final int AIM_CENTER_Y = 180;

    /**
     * Static so the static press and release helpers can reach it; set by the constructor.
     */
    private static GameState game;

    private static KeypadController instance;

    private int cursorX;

    private int cursorY;

    public static int touchMode = MODE_NONE;

    /**
     * Last event point, kept for the synthetic release in update().
     */
    private int lastX = NO_TOUCH;

    private int lastY = NO_TOUCH;

    /**
     * Count the downs and ups since the last update, which zeroes them at its end;
     * handleKeyRegions reads downCount to detect a press and a release within one frame.
     */
    private int downCount = 0;
    private int upCount = 0;

    /**
     * Screen state and dialog flag seen at the last rebuild; update() compares against them to
     * detect a screen change.
     */
    private int lastScreen = -1;
    private int lastFlag = -1;
    private int lastSelection = -1;

    /**
     * Starts true, so the first update builds a layout.
     */
    private boolean stateChanged = true;

    /**
     * One flag per keys row, set by queueKey; hasPendingKey lets update() skip the scan when no
     * flag is set.
     */
    private boolean[] pendingKeys = new boolean[14];

    private boolean hasPendingKey = false;

    private boolean needsRebuild = false;

    /**
     * Updates since the last down or move, counted on one device model only; -1 stops counting
     * until the next contact.
     */
    private static int idleTimer = 0;
}
