/*
 * Bootstraps the plugin: onEnable reloads configuration, then builds every manager and service in
 * an order where each constructor receives only instances created before it. It then registers the
 * event-handling objects with the server's plugin manager, starts the periodic services, binds the
 * three commands and, when PlaceholderAPI is present, registers a placeholder expansion. onDisable
 * releases what was started, tolerating fields that never got assigned, and closes the profile
 * store last. reloadPlugin rereads configuration into the already-built objects, re-applies the
 * injury and water-current toggles and resyncs every online player. The getters hand the shared
 * instances to the rest of the code.
 */
package dorvivio.lotn;

import dorvivio.lotn.achievements.AchievementManager;
import dorvivio.lotn.alchemy.AlchemyManager;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.calendar.InGameCalendar;
import dorvivio.lotn.character.CharacterManager;
import dorvivio.lotn.codex.CodexManager;
import dorvivio.lotn.combat.CombatEffectService;
import dorvivio.lotn.combat.CombatParticleManager;
import dorvivio.lotn.commands.LotNAdminCommand;
import dorvivio.lotn.commands.LotNCommand;
import dorvivio.lotn.commands.LotNEACommand;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.discovery.DiscoveryManager;
import dorvivio.lotn.economy.EconomyService;
import dorvivio.lotn.effects.VisualEffectService;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.fishing.FishingService;
import dorvivio.lotn.gui.MenuManager;
import dorvivio.lotn.gui.RPGMenuManager;
import dorvivio.lotn.hologram.CombatTracker;
import dorvivio.lotn.hologram.HologramService;
import dorvivio.lotn.integration.PlaceholderHook;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.items.SkillLoreService;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.listeners.CarryWeightListener;
import dorvivio.lotn.listeners.EnchantEffectsListener;
import dorvivio.lotn.listeners.FishingListener;
import dorvivio.lotn.listeners.GameProgressListener;
import dorvivio.lotn.listeners.GrindstoneUnlockListener;
import dorvivio.lotn.listeners.InventorySkillLoreListener;
import dorvivio.lotn.listeners.ItemUpgradeListener;
import dorvivio.lotn.listeners.PlayerProgressListener;
import dorvivio.lotn.listeners.RPGProgressListener;
import dorvivio.lotn.listeners.SkillEffectsListener;
import dorvivio.lotn.listeners.SurvivalListener;
import dorvivio.lotn.listeners.VillagerTradeListener;
import dorvivio.lotn.mobs.BossNameService;
import dorvivio.lotn.mobs.MobScalingService;
import dorvivio.lotn.perks.PerkManager;
import dorvivio.lotn.perks.PerkRegistry;
import dorvivio.lotn.quests.QuestBarService;
import dorvivio.lotn.quests.QuestManager;
import dorvivio.lotn.reputation.ReputationManager;
import dorvivio.lotn.scoreboard.ScoreboardService;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillRegistry;
import dorvivio.lotn.survival.BrokenLegService;
import dorvivio.lotn.survival.FastTravelService;
import dorvivio.lotn.survival.WaterCurrentService;
import dorvivio.lotn.temperature.TemperatureService;
import dorvivio.lotn.vitals.VitalityService;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each field holds the single shared instance created in onEnable. All of them stay null until
 * that method assigns them, and stay null for good if enabling throws before reaching them.
 */
public final class LotN extends JavaPlugin {
    private ConfigManager configManager;
    private ProfileManager profileManager;
    private LevelingService levelingService;
    private CustomEnchantService customEnchantService;
    private MobScalingService mobScalingService;
    private BossNameService bossNameService;
    private VitalityService vitalityService;
    private ItemProgressionService itemProgressionService;
    private SkillLoreService skillLoreService;
    private MenuManager menuManager;
    private HologramService hologramService;
    private CombatTracker combatTracker;
    private CombatEffectService combatEffectService;
    private EconomyService economyService;
    private FishingService fishingService;
    private InGameCalendar calendar;
    private TemperatureService temperatureService;
    private ScoreboardService scoreboardService;
    private BrokenLegService brokenLegService;
    private FastTravelService fastTravelService;
    private WaterCurrentService waterCurrentService;
    private AttributeManager attributeManager;
    private SkillManager skillManager;
    private SkillRegistry skillRegistry;
    private PerkRegistry perkRegistry;
    private PerkManager perkManager;
    private ReputationManager reputationManager;
    private CodexManager codexManager;
    private QuestManager questManager;
    private QuestBarService questBarService;
    private DiscoveryManager discoveryManager;
    private RPGMenuManager rpgMenuManager;
    /**
     * Holds whatever PlaceholderHook.register returned, stored as a plain Object. It is null when
     * PlaceholderAPI is not loaded or registration returned null, and onDisable uses that null to
     * decide whether to unregister.
     */
    private Object placeholderHook;
    private AchievementManager achievementManager;
    private AlchemyManager alchemyManager;
    private VisualEffectService visualEffects;
    private CharacterManager characterManager;
    private CombatParticleManager combatParticleManager;

    /**
     * Construction order is a dependency order: a service given a field that has not yet been
     * assigned would receive null. Any service moved must therefore stay below every instance its
     * constructor takes.
     */
    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // Configuration is loaded before anything else, so every constructor below is built after
        // the config files have been read.
        configManager.reloadAll();

        profileManager = new ProfileManager(this);
        characterManager = new CharacterManager(this, profileManager, configManager);
        bossNameService = new BossNameService(this, configManager);
        attributeManager = new AttributeManager(this, profileManager, configManager);
        skillRegistry = new SkillRegistry(configManager);
        levelingService = new LevelingService(this, profileManager, configManager, skillRegistry);
        skillManager = new SkillManager(this, profileManager, configManager, skillRegistry, levelingService);
        perkRegistry = new PerkRegistry(this, configManager);
        perkManager = new PerkManager(this, profileManager, perkRegistry);
        economyService = new EconomyService();
        // A failed economy setup only logs a warning. economyService is still passed to
        // QuestManager and FishingService, so those receive an instance whose setup returned
        // false.
        if (!economyService.setup(this)) {
            getLogger().warning("Vault not found - economy rewards and fish selling are disabled gracefully.");
        }
        reputationManager = new ReputationManager(this, profileManager, configManager);
        codexManager = new CodexManager(profileManager);
        questManager = new QuestManager(this, configManager, profileManager, levelingService, skillManager, reputationManager, economyService);
        questBarService = new QuestBarService(this, configManager, questManager);
        achievementManager = new AchievementManager(this, configManager, profileManager, levelingService, skillManager);
        customEnchantService = new CustomEnchantService(this, profileManager, configManager, skillManager);
        mobScalingService = new MobScalingService(this, profileManager, configManager);
        temperatureService = new TemperatureService();
        vitalityService = new VitalityService(this, profileManager, configManager, customEnchantService, temperatureService, attributeManager);
        itemProgressionService = new ItemProgressionService(this, configManager, profileManager);
        skillLoreService = new SkillLoreService(this, profileManager, configManager, itemProgressionService);
        combatTracker = new CombatTracker(this, configManager);
        hologramService = new HologramService(this, configManager, combatTracker);
        combatParticleManager = new CombatParticleManager(this, configManager);
        combatEffectService = new CombatEffectService(this, profileManager, configManager);
        calendar = new InGameCalendar();
        fishingService = new FishingService(this, configManager, profileManager, levelingService, economyService, skillManager, attributeManager, reputationManager);
        // FishingService is reloaded right after construction, before MenuManager and the
        // listeners receive it.
        fishingService.reload();
        menuManager = new MenuManager(this, profileManager, levelingService, vitalityService, customEnchantService, skillLoreService, fishingService);
        rpgMenuManager = new RPGMenuManager(this, configManager, profileManager, attributeManager, questManager, reputationManager, codexManager);
        // RPGMenuManager needs QuestManager, ReputationManager and CodexManager, yet MenuManager
        // is built first, so the link is supplied through a setter instead of the constructor.
        menuManager.setRpgMenus(rpgMenuManager);
        discoveryManager = new DiscoveryManager(this, configManager, profileManager, levelingService, questManager);
        scoreboardService = new ScoreboardService(this, profileManager, configManager, calendar, temperatureService);
        brokenLegService = new BrokenLegService(this, profileManager, attributeManager);
        fastTravelService = new FastTravelService(this, combatTracker);
        waterCurrentService = new WaterCurrentService(this);
        // FastTravelService is created after MenuManager, so it is attached afterwards through a
        // setter. Code in MenuManager that runs before this call would see no fast-travel service.
        menuManager.setFastTravelService(fastTravelService);
        alchemyManager = new AlchemyManager(this, configManager, profileManager, skillManager);
        visualEffects = new VisualEffectService(this, configManager);

        // Many managers are registered directly as listeners, while other listeners are created
        // inline here and reached only through the server's registration. Each object must be
        // registered once; registering the same instance twice would make its handlers fire twice
        // per event.
        getServer().getPluginManager().registerEvents(characterManager, this);
        getServer().getPluginManager().registerEvents(new PlayerProgressListener(this, profileManager, levelingService, vitalityService, skillLoreService, configManager, scoreboardService), this);
        getServer().getPluginManager().registerEvents(new GameProgressListener(this, profileManager, levelingService, customEnchantService, mobScalingService, configManager, questManager), this);
        getServer().getPluginManager().registerEvents(new SkillEffectsListener(this, profileManager, customEnchantService, configManager, combatEffectService, attributeManager), this);
        getServer().getPluginManager().registerEvents(new RPGProgressListener(this, configManager, skillManager, questManager), this);
        getServer().getPluginManager().registerEvents(questManager, this);
        getServer().getPluginManager().registerEvents(questBarService, this);
        getServer().getPluginManager().registerEvents(alchemyManager, this);
        getServer().getPluginManager().registerEvents(visualEffects, this);
        getServer().getPluginManager().registerEvents(combatParticleManager, this);
        getServer().getPluginManager().registerEvents(achievementManager, this);
        getServer().getPluginManager().registerEvents(discoveryManager, this);
        getServer().getPluginManager().registerEvents(combatTracker, this);
        getServer().getPluginManager().registerEvents(new GrindstoneUnlockListener(this, profileManager, customEnchantService), this);
        getServer().getPluginManager().registerEvents(new InventorySkillLoreListener(this, skillLoreService), this);
        getServer().getPluginManager().registerEvents(new ItemUpgradeListener(this, itemProgressionService, skillLoreService), this);
        getServer().getPluginManager().registerEvents(new VillagerTradeListener(configManager), this);
        getServer().getPluginManager().registerEvents(bossNameService, this);
        getServer().getPluginManager().registerEvents(mobScalingService, this);
        getServer().getPluginManager().registerEvents(menuManager, this);
        getServer().getPluginManager().registerEvents(rpgMenuManager, this);
        getServer().getPluginManager().registerEvents(vitalityService, this);
        getServer().getPluginManager().registerEvents(hologramService, this);
        getServer().getPluginManager().registerEvents(new FishingListener(fishingService), this);
        getServer().getPluginManager().registerEvents(new EnchantEffectsListener(this, customEnchantService, configManager), this);
        getServer().getPluginManager().registerEvents(new CarryWeightListener(this, profileManager), this);
        getServer().getPluginManager().registerEvents(new SurvivalListener(this, brokenLegService), this);
        getServer().getPluginManager().registerEvents(waterCurrentService, this);

        // Runs after registration, so bosses already in loaded worlds get names as well as those
        // that appear later through events.
        bossNameService.refreshLoadedBosses();
        vitalityService.start();
        hologramService.start();
        scoreboardService.start();
        questBarService.start();
        combatParticleManager.start();
        // Both system toggles default to true when the key is missing. Services behind a false
        // toggle are built and registered as listeners but not started.
        if (configManager.main().getBoolean("systems.injuries", true)) {
            brokenLegService.start();
        }
        if (configManager.main().getBoolean("systems.water-currents", true)) {
            waterCurrentService.start();
        }
        // Autosave is started only after every service and listener exists.
        profileManager.startAutosave();

        LotNCommand commandExecutor = new LotNCommand(this, profileManager, levelingService, menuManager, customEnchantService, fishingService, rpgMenuManager);
        // getCommand returns null for a name the plugin does not declare, so a missing declaration
        // skips that command without aborting enable.
        PluginCommand command = getCommand("lotn");
        if (command != null) {
            command.setExecutor(commandExecutor);
            command.setTabCompleter(commandExecutor);
        }

        // LotNEACommand shares the profile, leveling and menu instances with the main command
        // rather than getting its own.
        LotNEACommand eaCommand = new LotNEACommand(this, profileManager, levelingService, menuManager);
        PluginCommand eaPluginCommand = getCommand("lotnea");
        if (eaPluginCommand != null) {
            eaPluginCommand.setExecutor(eaCommand);
            eaPluginCommand.setTabCompleter(eaCommand);
        }

        // The admin command receives only the plugin and reaches services through the getters
        // below.
        LotNAdminCommand adminCommand = new LotNAdminCommand(this);
        PluginCommand adminPluginCommand = getCommand("lotna");
        if (adminPluginCommand != null) {
            adminPluginCommand.setExecutor(adminCommand);
            adminPluginCommand.setTabCompleter(adminCommand);
        }

        // The hook is attempted only when PlaceholderAPI is loaded, and the success message is
        // logged only when register returned a non-null handle.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderHook = PlaceholderHook.register(this);
            if (placeholderHook != null) {
                getLogger().info("PlaceholderAPI expansion registered as %lotn_*%.");
            }
        }
        getLogger().info("Legends of the North enabled.");
    }

    /**
     * Every call is null-guarded because onEnable may have stopped partway, leaving later fields
     * unassigned. Alchemy is shut down and the placeholder expansion removed first, then the
     * periodic services are stopped. The profile manager is closed last, after the services that
     * read profiles have stopped.
     */
    @Override
    public void onDisable() {
        if (alchemyManager != null) alchemyManager.shutdown();
        if (placeholderHook != null) {
            PlaceholderHook.unregister(placeholderHook);
            // Clearing the handle keeps a repeated onDisable from unregistering the same expansion
            // twice.
            placeholderHook = null;
        }
        if (vitalityService != null) vitalityService.stop();
        if (hologramService != null) hologramService.stop();
        if (scoreboardService != null) scoreboardService.stop();
        if (questBarService != null) questBarService.stop();
        if (combatParticleManager != null) combatParticleManager.stop();
        if (brokenLegService != null) brokenLegService.stop();
        if (waterCurrentService != null) waterCurrentService.stop();
        if (profileManager != null) profileManager.close();
    }

    /**
     * The getters return the instances built in onEnable, or null if called before it or after a
     * failed enable. The config getter carries the LotN prefix, so it does not take over
     * JavaPlugin's own config accessors.
     */
    public ConfigManager getLotNConfigManager() { return configManager; }
    public ProfileManager getProfileManager() { return profileManager; }
    public LevelingService getLevelingService() { return levelingService; }
    public CustomEnchantService getCustomEnchantService() { return customEnchantService; }
    public MobScalingService getMobScalingService() { return mobScalingService; }
    public BossNameService getBossNameService() { return bossNameService; }
    public VitalityService getVitalityService() { return vitalityService; }
    public SkillLoreService getSkillLoreService() { return skillLoreService; }
    public ItemProgressionService getItemProgressionService() { return itemProgressionService; }
    public MenuManager getMenuManager() { return menuManager; }
    public HologramService getHologramService() { return hologramService; }
    public CombatTracker getCombatTracker() { return combatTracker; }
    public CombatEffectService getCombatEffectService() { return combatEffectService; }
    public EconomyService getEconomyService() { return economyService; }
    public FishingService getFishingService() { return fishingService; }
    public InGameCalendar getCalendar() { return calendar; }
    public TemperatureService getTemperatureService() { return temperatureService; }
    public ScoreboardService getScoreboardService() { return scoreboardService; }
    public BrokenLegService getBrokenLegService() { return brokenLegService; }
    public FastTravelService getFastTravelService() { return fastTravelService; }
    public WaterCurrentService getWaterCurrentService() { return waterCurrentService; }
    public AttributeManager getAttributeManager() { return attributeManager; }
    public SkillManager getSkillManager() { return skillManager; }
    public SkillRegistry getSkillRegistry() { return skillRegistry; }
    public PerkRegistry getPerkRegistry() { return perkRegistry; }
    public PerkManager getPerkManager() { return perkManager; }
    public ReputationManager getReputationManager() { return reputationManager; }
    public CodexManager getCodexManager() { return codexManager; }
    public QuestManager getQuestManager() { return questManager; }
    public QuestBarService getQuestBarService() { return questBarService; }
    public DiscoveryManager getDiscoveryManager() { return discoveryManager; }
    public RPGMenuManager getRpgMenuManager() { return rpgMenuManager; }
    public AchievementManager getAchievementManager() { return achievementManager; }
    public AlchemyManager getAlchemyManager() { return alchemyManager; }
    public VisualEffectService getVisualEffects() { return visualEffects; }
    public CharacterManager getCharacterManager() { return characterManager; }
    public CombatParticleManager getCombatParticleManager() { return combatParticleManager; }

    /**
     * Reapplies configuration to the existing objects without rebuilding them. The method has no
     * null guards, so it depends on onEnable having finished. configManager.reloadAll runs first,
     * so every later reload reads the new files.
     */
    public void reloadPlugin() {
        configManager.reloadAll();
        // Skill and perk registries are reloaded before the services that look entries up in them.
        skillRegistry.reload();
        perkRegistry.reload();
        fishingService.reload();
        questManager.reload();
        alchemyManager.reload();
        mobScalingService.reload();
        bossNameService.refreshLoadedBosses();
        hologramService.reload();
        // The scoreboard is stopped and started again, so a restart picks up the new settings.
        // questBarService.start is called here without a preceding stop.
        scoreboardService.stop();
        scoreboardService.start();
        questBarService.start();
        combatParticleManager.reload();

        // Unlike onEnable, each toggle also has an else branch. Turning a system off at reload
        // stops it, and turning it on starts it, so repeated reloads follow the current config.
        // For example, systems.injuries set to false calls brokenLegService.stop.
        if (configManager.main().getBoolean("systems.injuries", true)) {
            brokenLegService.start();
        } else {
            brokenLegService.stop();
        }
        if (configManager.main().getBoolean("systems.water-currents", true)) {
            waterCurrentService.start();
        } else {
            waterCurrentService.stop();
        }

        // After the reloads, each online player's quest state is checked through ensureContinuity
        // and their inventory skill lore is resynced. Players who join later are not covered by
        // this loop.
        for (Player player : getServer().getOnlinePlayers()) {
            questManager.ensureContinuity(player);
            skillLoreService.syncInventory(player);
        }
    }
}
