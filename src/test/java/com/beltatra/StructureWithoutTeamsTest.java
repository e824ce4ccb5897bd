package com.beltatra;

import com.beltatra.activity.AddressBookContainerActivity;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/** 组织架构 for a user in no organisation or group (王强, taken out of 研发部 at the server). */
public class StructureWithoutTeamsTest extends AppTestBase {

    @Test
    public void structureShowsNoInformationWithoutAction() {
        this.<java.util.List<Long>>serverTeam(100, "members").remove(10003L);
        build().putBoolean("ENTERPRISE_MODE", false);
        login("1003", "123456");
        click("应用");
        click("待办");
        weexSend(((WeexActivity) top()).getInstanceId(), "openUrl", "{\"url\":\"contacts://\"}");
        assertScreen(AddressBookContainerActivity.class, 5000);
        click("组织架构");
        need("暂无信息");
        assertNull(find("button_status"));
    }
}
