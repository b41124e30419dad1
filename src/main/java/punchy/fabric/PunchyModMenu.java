/*
 * Gives Mod Menu a factory that opens Punchy's config screen for this mod's entry.
 */
package punchy.fabric;

import com.terraformersmc.modmenu.api.ModMenuApi;

import punchy.client.config.PunchyConfigScreen;

public class PunchyModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<PunchyConfigScreen> getModConfigScreenFactory() {
		return PunchyConfigScreen::new;
	}
}
