# MusiMenu Windows app volume bridge (Windows PowerShell 5.1), started by WindowsVolumeController.
# Reads lines "source TAB label TAB volume" (source: the media session's app id, volume 0..100) from stdin, sets the
# volume of that app's audio sessions on every active output device through Core Audio and answers "OK TAB n"
# (n sessions changed, 0 when none matched) or "ERROR TAB message".
$ErrorActionPreference = 'Stop'
[Console]::InputEncoding = New-Object System.Text.UTF8Encoding $false
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

Add-Type -Language CSharp -TypeDefinition @'
using System;
using System.Diagnostics;
using System.Runtime.InteropServices;

namespace MusiMenuAudio
{
    [ComImport, Guid("BCDE0395-E52F-467C-8E3D-C4579291692E")]
    internal class MMDeviceEnumeratorComObject
    {
    }

    [ComImport, Guid("A95664D2-9614-4F35-A746-DE8DB63617E6"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IMMDeviceEnumerator
    {
        [PreserveSig] int EnumAudioEndpoints(int dataFlow, int stateMask, out IMMDeviceCollection devices);
    }

    [ComImport, Guid("0BD7A1BE-7A1A-44DB-8397-CC5392387B5E"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IMMDeviceCollection
    {
        [PreserveSig] int GetCount(out int count);
        [PreserveSig] int Item(int index, out IMMDevice device);
    }

    [ComImport, Guid("D666063F-1587-4E43-81F1-B948E807363F"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IMMDevice
    {
        [PreserveSig] int Activate(ref Guid iid, int clsCtx, IntPtr activationParams, [MarshalAs(UnmanagedType.IUnknown)] out object instance);
    }

    [ComImport, Guid("77AA99A0-1BD6-484F-8BC7-2C654C9A9B6F"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IAudioSessionManager2
    {
        // IAudioSessionManager
        [PreserveSig] int GetAudioSessionControl(IntPtr sessionGuid, int streamFlags, out IntPtr sessionControl);
        [PreserveSig] int GetSimpleAudioVolume(IntPtr sessionGuid, int streamFlags, out IntPtr audioVolume);
        // IAudioSessionManager2
        [PreserveSig] int GetSessionEnumerator(out IAudioSessionEnumerator sessionEnum);
    }

    [ComImport, Guid("E2F5BB11-0570-40CA-ACDD-3AA01277DEE8"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IAudioSessionEnumerator
    {
        [PreserveSig] int GetCount(out int count);
        [PreserveSig] int GetSession(int index, out IAudioSessionControl2 session);
    }

    [ComImport, Guid("BFB7FF88-7239-4FC9-8FA2-07C950BE9C6D"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface IAudioSessionControl2
    {
        // IAudioSessionControl
        [PreserveSig] int GetState(out int state);
        [PreserveSig] int GetDisplayName(out IntPtr name);
        [PreserveSig] int SetDisplayName(IntPtr name, IntPtr eventContext);
        [PreserveSig] int GetIconPath(out IntPtr path);
        [PreserveSig] int SetIconPath(IntPtr path, IntPtr eventContext);
        [PreserveSig] int GetGroupingParam(out Guid groupingParam);
        [PreserveSig] int SetGroupingParam(IntPtr groupingParam, IntPtr eventContext);
        [PreserveSig] int RegisterAudioSessionNotification(IntPtr client);
        [PreserveSig] int UnregisterAudioSessionNotification(IntPtr client);
        // IAudioSessionControl2
        [PreserveSig] int GetSessionIdentifier([MarshalAs(UnmanagedType.LPWStr)] out string id);
        [PreserveSig] int GetSessionInstanceIdentifier([MarshalAs(UnmanagedType.LPWStr)] out string id);
        [PreserveSig] int GetProcessId(out int processId);
    }

    [ComImport, Guid("87CE5498-68D6-44E5-9215-6DA47EF883D8"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    internal interface ISimpleAudioVolume
    {
        [PreserveSig] int SetMasterVolume(float level, ref Guid eventContext);
    }

    public static class AppVolume
    {
        private const int RenderFlow = 0;
        private const int ActiveDevices = 1;
        private const int ClsCtxAll = 23;

        // Sets the volume of every audio session whose process has one of the given names; returns how many changed.
        public static int Set(string[] processNames, float level)
        {
            IMMDeviceEnumerator enumerator = (IMMDeviceEnumerator)new MMDeviceEnumeratorComObject();
            IMMDeviceCollection devices;
            Check(enumerator.EnumAudioEndpoints(RenderFlow, ActiveDevices, out devices));
            int deviceCount;
            Check(devices.GetCount(out deviceCount));
            Guid managerId = typeof(IAudioSessionManager2).GUID;
            Guid eventContext = Guid.Empty;
            int changed = 0;
            for (int d = 0; d < deviceCount; d++)
            {
                IMMDevice device;
                Check(devices.Item(d, out device));
                object managerObject;
                Check(device.Activate(ref managerId, ClsCtxAll, IntPtr.Zero, out managerObject));
                IAudioSessionEnumerator sessions;
                Check(((IAudioSessionManager2)managerObject).GetSessionEnumerator(out sessions));
                int sessionCount;
                Check(sessions.GetCount(out sessionCount));
                for (int i = 0; i < sessionCount; i++)
                {
                    IAudioSessionControl2 session;
                    Check(sessions.GetSession(i, out session));
                    if (Matches(session, processNames))
                    {
                        Check(((ISimpleAudioVolume)session).SetMasterVolume(level, ref eventContext));
                        changed++;
                    }
                }
            }
            return changed;
        }

        private static bool Matches(IAudioSessionControl2 session, string[] processNames)
        {
            int processId;
            if (session.GetProcessId(out processId) < 0 || processId == 0)
            {
                return false;
            }
            string processName;
            try
            {
                processName = Process.GetProcessById(processId).ProcessName;
            }
            catch (ArgumentException)
            {
                return false;
            }
            catch (InvalidOperationException)
            {
                return false;
            }
            foreach (string name in processNames)
            {
                if (string.Equals(name, processName, StringComparison.OrdinalIgnoreCase))
                {
                    return true;
                }
            }
            return false;
        }

        private static void Check(int result)
        {
            if (result < 0)
            {
                Marshal.ThrowExceptionForHR(result);
            }
        }
    }
}
'@

function Get-Message($record) {
    $exception = $record.Exception
    while ($null -ne $exception.InnerException) {
        $exception = $exception.InnerException
    }
    $exception.Message -replace '[\t\r\n]+', ' '
}

function Test-Browser([string]$appId) {
    $id = $appId.ToLowerInvariant()
    foreach ($name in 'chrome', 'msedge', 'firefox', '308046b0af4a39cb', 'opera', 'brave', 'vivaldi') {
        if ($id.Contains($name)) {
            return $true
        }
    }
    return $false
}

# Process names an app id stands for: "Spotify.exe" -> Spotify, "Publisher.App_hash!Spotify" -> Spotify,
# "Chrome" -> Chrome, "MSEdge" -> MSEdge, Firefox's id -> firefox; a label names its own desktop app.
function Get-ProcessNames([string]$source, [string]$label) {
    $names = New-Object System.Collections.Generic.List[string]
    $id = $source
    if ($id.Contains('!')) {
        $id = $id.Substring($id.LastIndexOf('!') + 1)
    }
    if ($id.EndsWith('.exe', [StringComparison]::OrdinalIgnoreCase)) {
        $id = $id.Substring(0, $id.Length - 4)
    }
    $names.Add($id)
    if ($id.Contains('.')) {
        $names.Add($id.Substring(0, $id.IndexOf('.')))
    }
    if ($id -eq '308046B0AF4A39CB') {
        $names.Add('firefox')
    }
    if (-not (Test-Browser $source) -and $label -in 'Spotify', 'YouTube Music', 'SoundCloud') {
        $names.Add($label)
    }
    return ,$names.ToArray()
}

while ($null -ne ($line = [Console]::In.ReadLine())) {
    try {
        $parts = $line.Split("`t")
        if ($parts.Count -lt 3) {
            throw 'Expected source, label and volume'
        }
        $volume = [Math]::Max(0, [Math]::Min(100, [int]$parts[2]))
        $changed = [MusiMenuAudio.AppVolume]::Set((Get-ProcessNames $parts[0] $parts[1]), [float]($volume / 100))
        $answer = "OK`t$changed"
    } catch {
        $answer = "ERROR`t$(Get-Message $_)"
    }
    [Console]::Out.WriteLine($answer)
    [Console]::Out.Flush()
}
