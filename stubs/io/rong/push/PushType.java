// Stand-in for the RongCloud push SDK: the vendor channel that delivered a push.
package io.rong.push;

public enum PushType { RONG, HUAWEI, XIAOMI, OPPO, VIVO }
