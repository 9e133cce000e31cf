/*
 * Gates play behind a character-creation step and collects the character name. A locked player
 * sees a 27-slot setup inventory. Clicking its name tag puts the player's UUID in awaitingName,
 * and that player's next chat message is taken as the name, validated through CharacterNamePolicy
 * and stored on the profile. While locked, the listeners cancel block breaking and placing,
 * interaction, combat, opening other inventories, and any command outside the LotN set and a
 * configured whitelist. awaitingName is a concurrent set because both the async chat event and the
 * server thread use it.
 */
package dorvivio.lotn.character;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CharacterManager implements Listener {
    private static final int NAME_SLOT=13;

    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    /**
     * An entry is consumed by the next chat message, cleared on quit, and re-added after a
     * rejected name.
     */
    private final Set<UUID> awaitingName=ConcurrentHashMap.newKeySet();

    public CharacterManager(LotN plugin,ProfileManager profiles,ConfigManager config){
        this.plugin=plugin;
        this.profiles=profiles;
        this.config=config;
    }

    /**
     * Unlocked means creation is off, the character exists, or the player holds the configured
     * bypass permission.
     */
    public boolean isUnlocked(Player player){
        return hasCharacter(player)||player.hasPermission(bypassPermission());
    }

    /**
     * Returns true for everyone when character-creation.enabled is false, which opens every gate
     * below.
     */
    public boolean hasCharacter(Player player){
        return !enabled()||profiles.get(player).isCharacterCreated();
    }

    public void handleJoin(Player player){
        PlayerProfile profile=profiles.get(player);
        profile.setMinecraftUsername(player.getName());
        profiles.save(profile);
    }

    public void openSetup(Player player){
        // Does nothing for offline players or players who already count as having a character.
        if(!player.isOnline()||hasCharacter(player))return;
        SetupHolder holder=new SetupHolder();
        Inventory inventory=Bukkit.createInventory(holder,27,color(config.main().getString("character-creation.setup-title","&0Create your LOTN Character")));
        holder.inventory=inventory;
        ItemStack item=new ItemStack(Material.NAME_TAG);
        ItemMeta meta=item.getItemMeta();meta.setDisplayName(color("&6Type your character name"));
        meta.setLore(List.of(color("&7Your Minecraft username stays separate."),color("&eClick, then type your RPG name in chat.")));
        item.setItemMeta(meta);
        inventory.setItem(NAME_SLOT,item);
        player.openInventory(inventory);
    }

    /**
     * The policy is rebuilt from the current config on each call, so changed length, pattern and
     * blacklist settings apply to the next validation.
     */
    public CharacterNamePolicy.Validation validate(Player player,String input,boolean enforceUnique){
        CharacterNamePolicy policy=new CharacterNamePolicy(
                config.main().getInt("character-creation.name.minimum-length",3),
                config.main().getInt("character-creation.name.maximum-length",20),
                config.main().getString("character-creation.name.allowed-pattern","[A-Za-z][A-Za-z0-9 _'\\-]*"),
                config.main().getStringList("character-creation.name.blacklist"));
        boolean unique=enforceUnique&&config.main().getBoolean("character-creation.name.unique",true);
        // The uniqueness checker excludes this player's own UUID, so keeping one's current name is
        // not a clash; with uniqueness off, null is passed instead of a checker.
        return policy.validate(input, unique?(normalized)->profiles.isCharacterNameTaken(normalized,player.getUniqueId()):null);
    }

    /**
     * Always checks uniqueness; complete sets the created flag in the same save that stores the
     * normalized name.
     */
    public CharacterNamePolicy.Validation setName(Player player,String requested,boolean complete){
        CharacterNamePolicy.Validation result=validate(player,requested,true);
        if(!result.valid())return result;
        PlayerProfile profile=profiles.get(player);
        profile.setMinecraftUsername(player.getName());
        profile.setCharacterName(result.normalizedName());
        if(complete)profile.setCharacterCreated(true);
        profiles.save(profile);
        refresh(player);
        return result;
    }

    /**
     * Clears the flag and name, drops the scoreboard and reopens setup in a scheduled task;
     * openSetup returns early if creation is disabled.
     */
    public void reset(Player player){
        PlayerProfile profile=profiles.get(player);
        profile.setCharacterCreated(false);
        profile.setCharacterName("");
        profiles.save(profile);
        plugin.getScoreboardService().removePlayer(player);
        Bukkit.getScheduler().runTask(plugin,()->openSetup(player));
    }

    public CharacterNamePolicy.Validation complete(Player player){
        PlayerProfile profile=profiles.get(player);
        // Falls back to the Minecraft username when no character name is stored.
        String desired=profile.getCharacterName().isBlank()?player.getName():profile.getCharacterName();
        return setName(player,desired,true);
    }

    private boolean finishCreation(Player player,String input){
        CharacterNamePolicy.Validation result=setName(player,input,true);
        if(!result.valid()){
            player.sendMessage(ChatColor.RED+result.message());
            return false;
        }
        player.closeInventory();
        // Closes the inventory a second time in a task on the next server tick, if the player is
        // still online.
        Bukkit.getScheduler().runTask(plugin,()->{if(player.isOnline())player.closeInventory();});
        player.sendMessage(ChatColor.GOLD+"Welcome, "+ChatColor.YELLOW+result.normalizedName()+ChatColor.GOLD+". Your northern journey begins now.");
        plugin.getQuestManager().ensureContinuity(player);
        refresh(player);
        return true;
    }

    private void refresh(Player player){
        // Locked players are skipped; players let through only by the bypass permission are
        // refreshed too.
        if(!isUnlocked(player))return;
        plugin.getLevelingService().syncExperienceBar(player);
        plugin.getVitalityService().syncHealth(player);
        plugin.getScoreboardService().setupPlayer(player);
    }

    private void beginChatNaming(Player player){
        awaitingName.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(color(config.main().getString("character-creation.chat-input.prompt",
                "&6Type your LOTN character name in chat. Type &ecancel &6to stop.")));
    }

    /**
     * LOWEST runs before this event's other handlers, so the username is stored before
     * higher-priority listeners run.
     */
    @EventHandler(priority=EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event){handleJoin(event.getPlayer());}

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event){
        // Only locked players on the setup screen are affected; every click there is cancelled, so
        // the name tag cannot be taken.
        if(!(event.getWhoClicked() instanceof Player player)||hasCharacter(player))return;
        if(!(event.getView().getTopInventory().getHolder() instanceof SetupHolder))return;
        event.setCancelled(true);
        // Raw slot 13 lies in the 27-slot top inventory, so slot 13 of the player's own inventory
        // does not match.
        if(event.getRawSlot()==NAME_SLOT)beginChatNaming(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event){
        Player player=event.getPlayer();
        // Removing the UUID both tests and consumes the waiting state, so one message per prompt
        // is read as a name and other chat passes untouched.
        if(!awaitingName.remove(player.getUniqueId()))return;
        event.setCancelled(true);
        String raw=PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Chat arrives off the main thread; handle the name on the server thread.
        Bukkit.getScheduler().runTask(plugin,()->{
            if(!player.isOnline())return;
            String cancel=config.main().getString("character-creation.chat-input.cancel-word","cancel");
            if(raw.equalsIgnoreCase(cancel)){
                player.sendMessage(ChatColor.YELLOW+"Character naming cancelled. Use /lotn when ready.");
                return;
            }
            if(!finishCreation(player,raw)){
                // A rejected name puts the player back in awaitingName for another attempt;
                // cancelling does not.
                awaitingName.add(player.getUniqueId());
                player.sendMessage(ChatColor.YELLOW+"Type another name, or type "+cancel+" to stop.");
            }
        });
    }

    @EventHandler public void onQuit(PlayerQuitEvent event){awaitingName.remove(event.getPlayer().getUniqueId());}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onOpen(InventoryOpenEvent event){
        if(!(event.getPlayer() instanceof Player player)||isUnlocked(player))return;
        if(!(event.getInventory().getHolder() instanceof SetupHolder))event.setCancelled(true);
    }
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onBreak(BlockBreakEvent e){if(!isUnlocked(e.getPlayer()))e.setCancelled(true);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onPlace(BlockPlaceEvent e){if(!isUnlocked(e.getPlayer()))e.setCancelled(true);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onInteract(PlayerInteractEvent e){if(!isUnlocked(e.getPlayer()))e.setCancelled(true);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onDamage(EntityDamageByEntityEvent event){
        // Cancels when either the attacker or the target is a locked player.
        if(event.getDamager() instanceof Player p&&!isUnlocked(p))event.setCancelled(true);
        if(event.getEntity() instanceof Player p&&!isUnlocked(p))event.setCancelled(true);
    }
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onCommand(PlayerCommandPreprocessEvent event){
        if(isUnlocked(event.getPlayer()))return;
        String message=event.getMessage().toLowerCase(Locale.ROOT);
        if(isLotNCommand(message))return;
        // Whitelist entries are lowercased and trimmed, and must match the whole command or be
        // followed by a space. Example: /msg lets /msg bob hi through but not /msgall.
        boolean allowed=config.main().getStringList("character-creation.command-whitelist").stream()
                .map(value->value.toLowerCase(Locale.ROOT).trim())
                .anyMatch(value->message.equals(value)||message.startsWith(value+" "));
        if(!allowed){
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED+"Create your LOTN character before using commands.");
        }
    }

    private boolean isLotNCommand(String message){
        // Compares only the first word of the already lowercased message, so /lotn create matches
        // while /lotnx does not.
        String root=message.split("\\s+",2)[0];
        return List.of("/lotn","/legends","/legendsofthenorth","/character","/skills","/perks","/journal","/quests","/contracts","/codex","/fishdex","/enchants","/factions","/alchemy").contains(root);
    }

    private boolean enabled(){return config.main().getBoolean("character-creation.enabled",true);}
    private String bypassPermission(){return config.main().getString("character-creation.admin-bypass-permission","lotn.admin.character.bypass");}
    private String color(String value){return ChatColor.translateAlternateColorCodes('&',value==null?"":value);}

    /**
     * Marker holder for the setup screen; openSetup sets its inventory right after creating the
     * inventory.
     */
    private static final class SetupHolder implements InventoryHolder{
        private Inventory inventory;
        @Override public Inventory getInventory(){return inventory;}
    }
}
