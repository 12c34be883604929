package cn.uc.paysdk.common.dns;

public class UCDNSLog {
}
