/*
 * Names the "tmc" database route used for direct SQL access.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
