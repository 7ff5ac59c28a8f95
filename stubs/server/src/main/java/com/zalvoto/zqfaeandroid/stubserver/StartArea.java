// Part of the stand-in server for the app (not the real server): the app's start (welcome) area.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonObject;

/** Area "start": the welcome page shown when the app opens. */
public final class StartArea implements Area {
    @Override
    public void register(Registry registry, State state) {
        registry.post("li/getFirstWelcomePage", req -> firstWelcomePage(req.state()));
    }

    /** The active welcome page, or code 1 when there is none. */
    static JsonObject firstWelcomePage(State state) {
        WelcomePage page = state.activeWelcomePage();
        if (page == null) throw new Fail(1, "暂无欢迎页");
        JsonObject o = new JsonObject();
        o.addProperty("type", page.type);
        o.addProperty("typeInfo", page.typeInfo);
        o.addProperty("showAsType", page.showAsType);
        o.addProperty("needUserInfo", page.needUserInfo ? 1 : 0);
        o.addProperty("imageUrl", page.imageUrl);
        o.addProperty("linkUrl", page.linkUrl);
        o.addProperty("linkTitle", page.linkTitle);
        o.addProperty("linkSubTitle", page.linkSubTitle);
        o.addProperty("description", page.description);
        o.addProperty("subDescription", page.subDescription);
        o.addProperty("canInsidePage", page.canInsidePage ? 1 : 0);
        o.addProperty("canShare", page.canShare ? 1 : 0);
        o.addProperty("thumbImageUrl", page.thumbImageUrl);
        return o;
    }
}
