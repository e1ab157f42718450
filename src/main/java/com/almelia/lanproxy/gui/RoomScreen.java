/*
 * Builds the mod's in-game connection screen, where the player pastes a Discord link code and a
 * LAN room code, and each one is passed to the shared TunnelClient singleton. Opening the screen
 * registers it with TunnelClient as the active screen, and closing it clears that reference. Each
 * frame, render works out the same centered panel layout as init. It then paints the panel,
 * section lines read live from TunnelClient, both text fields and a status line whose text and
 * color are set by setStatus.
 */
package com.almelia.lanproxy.gui;

import com.almelia.lanproxy.TunnelClient;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class RoomScreen extends class_437 {
    /**
     * Colors are ARGB ints with alpha in the top byte, so CARD_SOFT and BORDER are partly
     * transparent and blend over what is drawn beneath them.
     */
    private static final int BG = 0xF0050508;
    private static final int CARD = 0xF0111118;
    private static final int CARD_SOFT = 0xAA1A1224;
    private static final int BORDER = 0x663B1A5F;
    private static final int BRAND = 0xFFA855F7;
    private static final int BRAND_DARK = 0xFF7E22CE;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9CA3AF;
    private static final int DIM = 0xFF71717A;
    private static final int OK = 0xFF34D399;
    private static final int WARN = 0xFFFACC15;
    private static final int ERROR = 0xFFFF6B6B;

    private class_342 roomCodeField;
    private class_342 discordCodeField;
    /**
     * The initial message has no formatting, and statusError starts false, so it is drawn in OK
     * until setStatus replaces it.
     */
    private class_2561 statusText = class_2561.method_43470("Pronto para conectar. Use /mc ajuda no Discord se precisar.");
    private boolean statusError;

    public RoomScreen() {
        super(class_2561.method_43470("MQN Minecraft"));
    }

    @Override
    protected void method_25426() {
        TunnelClient.getInstance().setActiveScreen(this);

        // The panel is centered with at least 14px of side margin. For a 300x200 window, panelW =
        // min(460, 272) = 272, panelX = 14, panelH = min(238, 182) = 182 and panelY = 9. render
        // repeats this formula and must stay in sync with it.
        int panelW = Math.min(460, this.field_22789 - 28);
        int panelH = Math.min(238, this.field_22790 - 18);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;
        int fieldW = panelW - 44;
        int fieldX = panelX + 22;

        // Both fields are added only as selectable children, not drawable ones, so render draws
        // them itself after the panel fills, keeping them visible on top.
        this.discordCodeField = new class_342(this.field_22793, fieldX, panelY + 86, fieldW, 20, class_2561.method_43470("Codigo Discord"));
        this.discordCodeField.method_1880(12);
        this.discordCodeField.method_47404(class_2561.method_43470("Codigo do /mc conectar"));
        this.method_25429(discordCodeField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Vincular Discord"), b -> {
            // The code is trimmed, and an empty entry only sets an error status, so TunnelClient
            // is never called with a blank code.
            String code = discordCodeField.method_1882().trim();
            if (code.isEmpty()) {
                setStatus("Use /mc conectar no Discord e cole o codigo aqui.", true);
                return;
            }
            setStatus("Enviando codigo ao MQN...", false);
            TunnelClient.getInstance().linkDiscord(code);
        }).method_46434(fieldX, panelY + 110, fieldW, 20).method_46431());

        this.roomCodeField = new class_342(this.field_22793, fieldX, panelY + 160, fieldW, 20, class_2561.method_43470("Codigo da sala"));
        this.roomCodeField.method_1880(7);
        this.roomCodeField.method_47404(class_2561.method_43470("Codigo da sala LAN"));
        this.method_25429(roomCodeField);
        // The room code field gets the initial focus, although the Discord field sits above it.
        this.method_48265(roomCodeField);

        // The two buttons split the field width with a 6px gap. With fieldW 416, each is 205 wide
        // and the second starts at fieldX + 211, so both end exactly at the field's right edge.
        int btnW = (fieldW - 6) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Entrar na Sala"), b -> {
            String code = roomCodeField.method_1882().trim();
            if (code.isEmpty()) {
                setStatus("Digite o codigo da sala enviado pelo host.", true);
                return;
            }
            setStatus("Conectando ao mundo do host...", false);
            TunnelClient.getInstance().joinRoom(code);
        }).method_46434(fieldX, panelY + 184, btnW, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fechar"), b -> this.method_25419())
                .method_46434(fieldX + btnW + 6, panelY + 184, btnW, 20).method_46431());
    }

    /**
     * The status is styled red on error and green otherwise, and statusError separately selects
     * the indicator color used in drawStatus.
     */
    public void setStatus(String text, boolean error) {
        this.statusText = class_2561.method_43470(text).method_27692(error ? class_124.field_1061 : class_124.field_1060);
        this.statusError = error;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The background is drawn first, and the nearly opaque BG fill below then covers the whole
        // window before the panel is painted.
        this.method_25420(g, mx, my, delta);

        int panelW = Math.min(460, this.field_22789 - 28);
        int panelH = Math.min(238, this.field_22790 - 18);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        g.method_25294(0, 0, this.field_22789, this.field_22790, BG);
        drawPanel(g, panelX, panelY, panelW, panelH);
        drawHeader(g, panelX, panelY, panelW);
        drawDiscordSection(g, panelX, panelY, panelW);
        drawRoomSection(g, panelX, panelY, panelW);
        drawStatus(g, panelX, panelY + panelH - 24, panelW);
        discordCodeField.method_25394(g, mx, my, delta);
        roomCodeField.method_25394(g, mx, my, delta);
        // The x position is a fixed 128px inset from the panel's right edge, not one computed from
        // the text width.
        g.method_25303(this.field_22793, "lanproxy.example/minecraft", panelX + panelW - 128, panelY + 16, DIM);
        // The superclass draws the buttons added in init last, so they appear above the panel
        // fills.
        super.method_25394(g, mx, my, delta);
    }

    private void drawPanel(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
        g.method_25294(x, y, x + w, y + h, CARD);
        g.method_25294(x, y, x + w, y + 44, CARD_SOFT);
        // A solid 4px accent stripe runs down the left edge, with a translucent 4px band beside
        // it.
        g.method_25294(x, y, x + 4, y + h, BRAND_DARK);
        g.method_25294(x + 4, y, x + 8, y + h, 0x883B1A5F);
    }

    private void drawHeader(class_332 g, int x, int y, int w) {
        drawBadge(g, x + 18, y + 14, "MQN");
        g.method_25303(this.field_22793, "Minecraft LAN Proxy", x + 62, y + 11, TEXT);
        g.method_25303(this.field_22793, "Discord + mundos LAN sem abrir porta", x + 62, y + 25, MUTED);
    }

    private void drawDiscordSection(class_332 g, int x, int y, int w) {
        TunnelClient tunnel = TunnelClient.getInstance();
        int sy = y + 55;
        g.method_25303(this.field_22793, "1. Conectar Discord", x + 22, sy, TEXT);
        // The Discord name is shortened by safeDiscordName so a long name cannot run past the
        // panel.
        String status = tunnel.isDiscordLinked()
                ? "Vinculado: " + safeDiscordName(tunnel.getDiscordUsername())
                : "Use /mc conectar e cole o codigo abaixo";
        g.method_25303(this.field_22793, status, x + 22, sy + 13, tunnel.isDiscordLinked() ? OK : MUTED);
    }

    private void drawRoomSection(class_332 g, int x, int y, int w) {
        TunnelClient tunnel = TunnelClient.getInstance();
        int sy = y + 129;
        g.method_25303(this.field_22793, "2. Sala LAN", x + 22, sy, TEXT);
        String roomCode = tunnel.getRoomCode();
        String status;
        int color;
        // The hosting branch is checked first and also requires a room code, so a host without a
        // code falls through to the idle message.
        if (roomCode != null && tunnel.isHosting()) {
            status = "Sua sala: " + roomCode + " - envie pelo /mc convidar";
            color = WARN;
        } else if (roomCode != null) {
            status = "Conectado na sala " + roomCode;
            color = OK;
        } else {
            status = "Host abre LAN; amigos entram pelo codigo";
            color = MUTED;
        }
        g.method_25303(this.field_22793, status, x + 22, sy + 13, color);
    }

    private void drawStatus(class_332 g, int x, int y, int w) {
        int color = statusError ? ERROR : OK;
        // The strip runs from y - 4 to y + 17. Since y is panelY + panelH - 24, it ends 7px above
        // the panel's bottom edge.
        g.method_25294(x + 14, y - 4, x + w - 14, y + 17, 0x66000000);
        g.method_25294(x + 18, y + 3, x + 24, y + 9, color);
        g.method_27535(this.field_22793, statusText, x + 30, y, color);
    }

    private void drawBadge(class_332 g, int x, int y, String text) {
        g.method_25294(x, y, x + 34, y + 18, BRAND_DARK);
        g.method_25294(x + 2, y + 2, x + 32, y + 16, BRAND);
        // The badge is 34px wide, so the bold label is centered at x + 17.
        g.method_27534(this.field_22793, class_2561.method_43470(text).method_27692(class_124.field_1067), x + 17, y + 5, TEXT);
    }

    private String safeDiscordName(String username) {
        // A null or empty name falls back to "Discord", and a 30-character name becomes its first
        // 22 characters plus "...", 25 in all.
        if (username == null || username.isEmpty()) return "Discord";
        return username.length() > 22 ? username.substring(0, 22) + "..." : username;
    }

    @Override
    public void method_25419() {
        // The active-screen reference is cleared before the screen closes, so TunnelClient no
        // longer holds this instance.
        TunnelClient.getInstance().setActiveScreen(null);
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
